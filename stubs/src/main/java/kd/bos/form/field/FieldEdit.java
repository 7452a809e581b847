// Stand-in for the host platform: the editor of a field of the model.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
