// Stand-in for the host platform: coding rules, as kd.bos.servicehelper.CodeRuleServiceHelper (the store
// entity "bos_coderule").
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return kd.bos.servicehelper.CodeRuleServiceHelper.getNumber(entityNumber, dataEntity, orgId);
    }
}
