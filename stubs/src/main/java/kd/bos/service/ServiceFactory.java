// Stand-in for the host platform: the service registry; host stand-ins register under their interface.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(kd.bos.license.api.ILicenseService.class, new kd.bos.license.api.ILicenseService() {
        });
        register(kd.bos.log.api.ILogService.class, new kd.bos.log.api.ILogService() {
        });
        register(kd.bos.permission.api.PermissionService.class, new kd.bos.permission.api.PermissionService() {
        });
        register(kd.bos.message.api.IMessageService.class, new kd.bos.message.api.IMessageService() {
        });
        register(kd.bos.permission.api.IUserService.class, new kd.bos.permission.api.IUserService() {
        });
        register(kd.bos.mservice.sysparam.SystemParamService.class, new kd.bos.mservice.sysparam.SystemParamService() {
        });
        register(kd.bos.service.upgrade.DeployService.class, new kd.bos.service.upgrade.DeployService() {
        });
    }

    static {
        register(kd.bos.mservice.list.ListService.class, new kd.bos.mservice.list.ListService() {
        });
        register(kd.bos.product.ProductSettingService.class, new kd.bos.product.ProductSettingService() {
        });
        register(kd.bos.nocode.NoCodeRuntimeService.class, new kd.bos.nocode.NoCodeRuntimeService() {
        });
        register(kd.bos.schedule.api.SchTaskFormService.class, new kd.bos.schedule.api.SchTaskFormService() {
        });
        register(kd.bos.service.metadata.MetadataService.class, new kd.bos.service.metadata.MetadataService() {
        });
    }

    public static void register(Class<?> type, Object service) {
        SERVICES.put(type.getSimpleName(), service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.get(type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(String name) {
        return (T) SERVICES.get(name);
    }
}
