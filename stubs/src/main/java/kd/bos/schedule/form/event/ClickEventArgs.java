// Stand-in for the host platform: a click on a task in the background task list.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
    private boolean clearTask;

    public ClickEventArgs(Object source) {
        super(source);
    }

    public boolean isClearTask() {
        return clearTask;
    }

    /** True removes the task from the list after the click. */
    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
