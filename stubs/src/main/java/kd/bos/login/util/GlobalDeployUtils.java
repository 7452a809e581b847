// Stand-in for the host platform: whether the tenant is deployed outside the home region, the tenant
// property "global.deploy" (a Java system property here) being "true".
package kd.bos.login.util;

import kd.bos.session.SystemPropertyUtils;

public class GlobalDeployUtils {
    public static boolean isGlobalDeploy(String tenantId) {
        return "true".equals(SystemPropertyUtils.getProptyByTenant("global.deploy", tenantId));
    }
}
