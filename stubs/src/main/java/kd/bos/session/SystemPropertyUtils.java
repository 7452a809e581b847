// Stand-in for the host platform: tenant system properties, read from Java system properties of the same key.
package kd.bos.session;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
