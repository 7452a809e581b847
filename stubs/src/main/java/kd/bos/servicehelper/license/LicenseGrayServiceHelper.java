// Stand-in for the host platform: gray (preview) licences. The licence stand-in holds no licence, so there
// are no gray clouds, apps or menus, and no gray feature has a notice to show.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.license.api.bean.LicenseGrayNotice;

public class LicenseGrayServiceHelper {

    /** Gray clouds by id, each with its "valid" flag: none. */
    public static Map<String, Map<String, String>> getAllGrayCloudInfo() {
        return new HashMap<>();
    }

    /** Gray apps by number, each with its "valid" flag: none. */
    public static Map<String, Map<String, String>> getAllGrayAppInfo() {
        return new HashMap<>();
    }

    /** Gray menus by app number and menu id: none. */
    public static Map<String, Map<String, Map<String, String>>> getGrayMenuIdByPublishAppNumbers(List<String> appNumbers) {
        return new HashMap<>();
    }

    /** A form of no gray feature has nothing to announce. */
    public static LicenseGrayNotice getExpiringGrayFeatureNotice(long userId, String formNum, String appNum, String cloudNum) {
        return new LicenseGrayNotice(LicenseGrayNotice.NoticeType.NONE, null, null);
    }
}
