// Stand-in for the host platform: a bill (edit form) view.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
