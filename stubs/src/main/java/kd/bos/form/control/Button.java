// Stand-in for the host platform: a button.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class Button extends Control {
    public void setText(LocaleString text) {
        record("setText(" + str(text) + ")");
    }

    public void setCaption(LocaleString text) {
        record("setCaption(" + str(text) + ")");
    }
}
