// Stand-in for the host platform: keeps what a task reports, per task id, in memory, and writes it to the
// task's row of the store entity "sch_task" (see ScheduleServiceHelper): data (JSON text with total,
// complete, downloadurl, fail, failmessage and custom data), progress in percent, status COMPLETED at the end.
package kd.bos.mvc.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExportProgressImpl implements ExportProgress {
    private static final Map<String, List<String>> REPORTS = new ConcurrentHashMap<>();
    private final String taskId;

    public ExportProgressImpl(String taskId) {
        this.taskId = taskId;
    }

    private void report(String line) {
        REPORTS.computeIfAbsent(taskId == null ? "" : taskId, k -> new ArrayList<>()).add(line);
    }

    /** Changes the task's row: its data map, then the row itself. */
    private void update(java.util.function.Consumer<Map<String, Object>> data, java.util.function.Consumer<kd.bos.dataentity.entity.DynamicObject> row) {
        String id = taskId == null ? "" : taskId;
        kd.bos.dataentity.entity.DynamicObject task = host.Store.byPk("sch_task", id);
        if (task == null) {
            task = new kd.bos.dataentity.entity.DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("sch_task"));
            task.set("id", id);
            task.set("status", "RUNNING");
        }
        String text = task.getString("data");
        Map<String, Object> values = text == null || text.isEmpty() ? new java.util.LinkedHashMap<>()
                : com.alibaba.fastjson.JSON.parseObject(text, java.util.LinkedHashMap.class);
        data.accept(values);
        task.set("data", com.alibaba.fastjson.JSON.toJSONString(values));
        row.accept(task);
        host.Store.save(task);
    }

    @Override
    public void feedbackProgress(int total, int done) {
        report(done + "/" + total);
        update(d -> {
            d.put("total", total);
            d.put("complete", done);
        }, t -> t.set("progress", total > 0 ? done * 100 / total : 0));
    }

    @Override
    public void feedbackFileUrl(String url) {
        report("file " + url);
        update(d -> d.put("downloadurl", url), t -> { });
    }

    @Override
    public void feedbackCustData(Map<String, Object> data) {
        report("data " + data);
        update(d -> d.putAll(data), t -> { });
    }

    @Override
    public void fail(String message) {
        report("failed: " + message);
        update(d -> {
            d.put("fail", true);
            d.put("failmessage", message);
        }, t -> { });
    }

    @Override
    public void complete() {
        report("complete");
        update(d -> { }, t -> {
            t.set("status", "COMPLETED");
            t.set("progress", 100);
        });
    }
}
