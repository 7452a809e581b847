// Stand-in for the host platform: the metadata service. A form's client metadata is the "clientmeta" JSON
// of its row in the store entity "host_formconfig" (e.g. {"items": [{"id": "gridcontainerap", "cols": 12}]}),
// else the bare form {"id": FORMID, "items": []}.
package kd.bos.service.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public interface MetadataService {

    default String loadClientFormMeta(String formId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("host_formconfig", "number,clientmeta",
                new QFilter[]{new QFilter("number", "=", formId)});
        Object meta = row == null ? null : row.get("clientmeta");
        if (meta instanceof String) {
            return (String) meta;
        }
        return "{\"id\":\"" + formId + "\",\"items\":[]}";
    }
}
