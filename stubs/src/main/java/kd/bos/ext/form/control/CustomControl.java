// Stand-in for the host platform: a custom control; its data goes to the client, its events come back
// as custom events.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        record("setData(" + str(data) + ")");
    }
}
