// Stand-in for the host platform: a timer set by the form elapsed.
package kd.bos.form.events;

import java.util.EventObject;

public class TimerElapsedArgs extends EventObject {
    public TimerElapsedArgs(Object source) {
        super(source);
    }
}
