// Stand-in for the host platform: a scheduled task; the scheduler calls execute() and collects progress.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final List<String> progress = new ArrayList<>();
    protected String taskId = "task-1";

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** What the task reported, for the scheduler. */
    public List<String> getProgress() {
        return progress;
    }
}
