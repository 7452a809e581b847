// Stand-in for the host platform: the management center's app switches: the apps of the store entity
// "bos_devportal_bizapp" marked "disabled".
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ManageServiceHelper {

    public static Set<String> getDisabledAppIds() {
        Set<String> out = new HashSet<>();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("disabled", "=", true)})) {
            out.add(app.getString("id"));
        }
        return out;
    }
}
