// Stand-in for the host platform: the run mode; galaxy mode is licence mode 2 or 4, and the licence
// stand-in holds no mode.
package kd.bos.servicehelper.runmode;

import kd.bos.license.api.ILicenseService;
import kd.bos.service.ServiceFactory;

public class RunModeServiceHelper {
    public static boolean isGalaxyMode() {
        int mode = ServiceFactory.getService(ILicenseService.class).getModeType();
        return mode == 2 || mode == 4;
    }
}
