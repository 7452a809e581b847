// Stand-in for the host platform: the no-code runtime service; template apps are the rows of the store
// entity "nocode_template" (app).
package kd.bos.nocode;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public interface NoCodeRuntimeService {
    default Set<String> getTemplateAppIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("nocode_template", "app", null)) {
            ids.add(row.getString("app_id"));
        }
        return ids;
    }
}
