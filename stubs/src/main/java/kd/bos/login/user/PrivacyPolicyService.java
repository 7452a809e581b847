// Stand-in for the host platform: whether privacy policies are synced and signed; on when the store entity
// "host_param" holds key "enablePrivacy" with value "true".
package kd.bos.login.user;

public class PrivacyPolicyService {
    public static boolean enablePrivacy() {
        return "true".equals(DefaultParameterService.getDefaultValueByKey("enablePrivacy"));
    }
}
