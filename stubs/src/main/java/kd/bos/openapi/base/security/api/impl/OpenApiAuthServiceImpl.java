// Stand-in for the host platform: open API third-party apps, rows of the store entity "openapi_thirdapps"
// (number, ssoips: the trusted single sign-on hosts, comma separated).
package kd.bos.openapi.base.security.api.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpenApiAuthServiceImpl {
    /** Adds the hosts to the app's trusted list (append) or replaces the list; an unknown app is left alone. */
    public void updateSsoIpInfoByThirdAppNum(String appNumber, List<String> ips, boolean append) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("openapi_thirdapps", "number,ssoips",
                new QFilter[]{new QFilter("number", "=", appNumber)});
        if (app == null) {
            return;
        }
        Set<String> all = new LinkedHashSet<>();
        String old = app.getString("ssoips");
        if (append && old != null && !old.isEmpty()) {
            all.addAll(List.of(old.split(",")));
        }
        all.addAll(ips);
        app.set("ssoips", String.join(",", all));
        SaveServiceHelper.save(new DynamicObject[]{app});
    }
}
