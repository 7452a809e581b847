// Stand-in for the host platform: which service apps are deployed, read from the store entity
// "host_deployed_app" (number).
package kd.bos.service.lookup;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ServiceLookup {

    public static boolean hasDeployedAppId(String appId) {
        return appId != null && QueryServiceHelper.exists("host_deployed_app", new QFilter[]{new QFilter("number", "=", appId)});
    }

    /** The app that serves the id: the id itself when it is deployed, else null. */
    public static String getServiceAppId(String appId) {
        return hasDeployedAppId(appId) ? appId : null;
    }
}
