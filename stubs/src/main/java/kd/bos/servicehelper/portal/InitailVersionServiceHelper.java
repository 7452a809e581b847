// Stand-in for the host platform: asks the portal's registered InitailVersionService, as the host's
// service dispatcher does (by name); false while no implementation is deployed.
package kd.bos.servicehelper.portal;

public class InitailVersionServiceHelper {
    private static final String SERVICE = "kd.bos.portal.service.InitailVersionServiceImpl";

    public static boolean isInitailVersion(int versionNumber) {
        try {
            Object service = Class.forName(SERVICE).getDeclaredConstructor().newInstance();
            return (Boolean) service.getClass().getMethod("isInitailVersion", int.class).invoke(service, versionNumber);
        } catch (ClassNotFoundException e) {
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }
}
