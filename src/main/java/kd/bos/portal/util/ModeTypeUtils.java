/*
 * Asks the licence service for its mode type and treats the values 2 and 4 as galaxy mode; any
 * other value, e.g. 1 or 3, is not.
 */
package kd.bos.portal.util;

import kd.bos.license.api.ILicenseService;
import kd.bos.service.ServiceFactory;

/**
 * 许可模式工具类
 */
public class ModeTypeUtils {

    /**
     * 许可模式为 2 或 4 时为 galaxy 模式
     */
    public static boolean isGalaxyMode() {
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        return modelType == 2 || modelType == 4;
    }
}
