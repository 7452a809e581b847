// Stand-in for the host platform: licence queries. The licence stand-in holds no licence, so this
// is not a public-cloud tenant.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    /** The run mode, as the licence service gives it. */
    public static int getModeType() {
        return kd.bos.service.ServiceFactory.getService(kd.bos.license.api.ILicenseService.class).getModeType();
    }

    public static String getPubTenantType() {
        return Boolean.FALSE.toString();
    }

    /** Licences bought for a licence group: none. */
    public static int getTotalNumber(String groupId) {
        return 0;
    }

    /** The licensed products (maps with "prodid"): none. */
    public static java.util.List<java.util.Map<String, String>> getProductInfos() {
        return new java.util.ArrayList<>();
    }

    /** The licensed product's info (productNo, prodInstCode): null, as no licence is held. */
    public static java.util.Map<String, String> getProductInfo() {
        return null;
    }

    /** Assigns the user to the licence groups of the licence held: there are none. */
    public static void addUser2LicGroupDif(long userId) {
    }
    /** The user is in no licence group: no licence is held. */
    public static kd.bos.license.api.LicenseCheckResult checkUserInGroup(long userId, long groupId) {
        return new kd.bos.license.api.LicenseCheckResult(false, "no licence");
    }

    /** The app ids the licence covers: none. */
    public static java.util.Set<String> getAvailableApps() {
        return new java.util.HashSet<>();
    }
    /** Whether a performance (feature) group is licensed: no licence is held. */
    public static kd.bos.license.api.LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new kd.bos.license.api.LicenseCheckResult(false, "no licence");
    }
}
