// Stand-in for the host platform: calls a service of an app by name. The service is the one registered in
// ServiceFactory under that name, else the class that the store entity "host_service" (number, class) names
// (another module's service), else the module's own registration in src/main/resources/services.properties.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {

    /** A service of a business app in a cloud: found and called as invokeBOSService does. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invokeBOSService(appId, serviceName, methodName, params);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        Object service = ServiceFactory.getService(serviceName);
        try {
            if (service == null) {
                DynamicObject row = BusinessDataServiceHelper.loadSingle("host_service", "number,class",
                        new QFilter[]{new QFilter("number", "=", serviceName)});
                String className = row == null ? registered(serviceName) : row.getString("class");
                if (className == null) {
                    throw new IllegalStateException("no service " + serviceName + " in app " + appId);
                }
                service = Class.forName(className).getDeclaredConstructor().newInstance();
            }
            int count = params == null ? 0 : params.length;
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == count) {
                    return m.invoke(service, params);
                }
            }
            throw new IllegalStateException("no method " + methodName + " on service " + serviceName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The class the module registers for a service name in services.properties, else null. */
    private static String registered(String serviceName) {
        java.util.Properties services = new java.util.Properties();
        try (java.io.InputStream in = DispatchServiceHelper.class.getResourceAsStream("/services.properties")) {
            if (in != null) {
                services.load(in);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return services.getProperty(serviceName);
    }
}
