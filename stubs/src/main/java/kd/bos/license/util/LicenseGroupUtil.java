// Stand-in for the host platform: licence groups by id. The licence stand-in holds no licence, so there are none.
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

public class LicenseGroupUtil {
    public static Map<String, String> getLicenseGroupV2(String lang) {
        return new HashMap<>();
    }
}
