// Stand-in for the host platform: coding rules, the rows of the store entity "bos_coderule" (bizobject,
// prefix, length, serial). getNumber takes the next serial of the entity's rule and saves it back; an
// entity without a rule gets no number.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "bizobject,prefix,length,serial",
                new QFilter[]{new QFilter("bizobject", "=", entityNumber)});
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        int length = Math.max(rule.getInt("length"), 1);
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        return prefix + String.format("%0" + length + "d", serial);
    }
}
