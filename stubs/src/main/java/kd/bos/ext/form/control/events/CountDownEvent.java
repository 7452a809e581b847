// Stand-in for the host platform: a count-down reached zero.
package kd.bos.ext.form.control.events;

import java.util.EventObject;

public class CountDownEvent extends EventObject {
    public CountDownEvent(Object source) {
        super(source);
    }
}
