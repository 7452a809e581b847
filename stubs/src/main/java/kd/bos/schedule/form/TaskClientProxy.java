// Stand-in for the host platform: the client's background task list, kept in memory: per task id its job
// form info, its task state and the page id of its progress form.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    private static final Map<String, JobFormInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, TaskInfo> STATES = new ConcurrentHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), jobFormInfo);
        STATES.put(taskInfo.getId(), taskInfo);
    }

    public static boolean isExistTask(String taskId) {
        return taskId != null && TASKS.containsKey(taskId);
    }

    /** Records the task's latest state, as the monitor reports it. */
    public static void updateTask(TaskInfo taskInfo) {
        if (isExistTask(taskInfo.getId())) {
            STATES.put(taskInfo.getId(), taskInfo);
        }
    }

    public static void delTask(JobFormInfo jobFormInfo, String taskId, IFormView view) {
        if (taskId != null) {
            TASKS.remove(taskId);
            STATES.remove(taskId);
            PROGRESS_PAGES.remove(taskId);
        }
    }

    public static void setProgressPageId(String taskId, String pageId) {
        if (taskId != null) {
            PROGRESS_PAGES.put(taskId, pageId == null ? "" : pageId);
        }
    }

    public static String getProgressPageId(String taskId) {
        return taskId == null ? null : PROGRESS_PAGES.get(taskId);
    }
}
