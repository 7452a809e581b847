// Stand-in for the host platform: the registry of the host's own services.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.param.service.IParameterReaderService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ServiceSvcFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(IParameterReaderService.class, (IParameterReaderService) formId -> SystemParamServiceHelper.loadPublicParameters());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        return service != null ? (T) service : ServiceFactory.getService(type);
    }
}
