// Stand-in for the host platform: the view of a mobile form.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;

public class MobileFormView extends FormView {
    public MobileFormView(FormShowParameter parameter, String label) {
        super(parameter, label);
    }
}
