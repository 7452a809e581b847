// Stand-in for the host platform: a text field editor; a click on its button reaches its click listeners.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
