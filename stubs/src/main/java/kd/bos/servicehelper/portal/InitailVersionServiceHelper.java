// Stand-in for the host platform: asks the portal's InitailVersionService through the service dispatch,
// which finds it by name (the module registers it in services.properties).
package kd.bos.servicehelper.portal;

import kd.bos.servicehelper.DispatchServiceHelper;

public class InitailVersionServiceHelper {

    public static boolean isInitailVersion(int versionNumber) {
        return (Boolean) DispatchServiceHelper.invokeBOSService("bos", "InitailVersionService", "isInitailVersion", versionNumber);
    }
}
