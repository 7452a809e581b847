// Stand-in for the host platform: the extension asked after a sign-in through a third-party app.
package kd.bos.login.service;

import java.util.Map;

public interface IThirdAppExtService {
    Map<String, Object> afterLoginApps(Long userId, String appType, String entryRole);
}
