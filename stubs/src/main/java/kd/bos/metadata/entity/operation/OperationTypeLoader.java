// Stand-in for the host platform: loads the operation types, the rows of the store entity
// "host_operationtype" (id, seq, name, desc; name and desc plain or per locale).
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;

public final class OperationTypeLoader {
    private OperationTypeLoader() {
    }

    public static OperationTypes loadAll() {
        OperationTypes types = new OperationTypes();
        for (DynamicObject row : host.Store.select("host_operationtype", null, null, 0)) {
            OperationType t = new OperationType();
            t.setId(row.getString("id"));
            t.setSeq(row.getLong("seq"));
            t.setName(locale(row.get("name")));
            t.setDesc(locale(row.get("desc")));
            types.getOpTypes().add(t);
        }
        return types;
    }

    private static LocaleString locale(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof ILocaleString ? LocaleString.fromMap((ILocaleString) v) : new LocaleString(v.toString());
    }
}
