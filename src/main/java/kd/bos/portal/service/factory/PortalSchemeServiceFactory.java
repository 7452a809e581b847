/*
 * Creates a new, unshared portal scheme service on every call.
 */
package kd.bos.portal.service.factory;

import kd.bos.portal.service.PortalSchemeService;

/**
 * 首页方案服务工厂
 */
public class PortalSchemeServiceFactory {

    public static PortalSchemeService createPortalSchemeService() {
        return new PortalSchemeService();
    }
}
