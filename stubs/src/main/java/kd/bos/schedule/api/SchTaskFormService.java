// Stand-in for the host platform: the scheduler's service for initialisation tasks; the tasks are the rows
// of the store entity "sch_inittask" (number, name, confirmed), and the unconfirmed ones are those whose
// "confirmed" is not true.
package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public interface SchTaskFormService {
    default List<Map<String, Object>> getUnConfirmTasks() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("sch_inittask", "number,name,confirmed",
                new QFilter[]{new QFilter("confirmed", "!=", Boolean.TRUE)})) {
            Map<String, Object> task = new LinkedHashMap<>();
            task.put("number", row.get("number"));
            task.put("name", row.get("name"));
            out.add(task);
        }
        return out;
    }
}
