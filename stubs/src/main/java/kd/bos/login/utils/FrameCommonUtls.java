// Stand-in for the host platform: no tenant registers a main-page facade here.
package kd.bos.login.utils;

import kd.bos.login.IMainPageFacadeService;

public class FrameCommonUtls {
    public static IMainPageFacadeService getFacadeService(String tenantId) {
        return null;
    }
}
