// Stand-in for the host platform: the login page's extension service, as the login pages call it.
package kd.bos.login.service;

import java.util.List;
import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.login.service.dto.CustomLoginParams;

public interface IExtLoginConfigService {
    Map<String, Object> getLoginConfigServiceData(CustomLoginParams loginParams, String others);

    Map<String, Object> getLoginConfigServiceData(List<String> numList);

    Map<String, Object> getExtData(String caseName, String type);

    Map<String, Object> getExtData(String caseName);

    Map<String, Object> afterLoginApps(Long userId, String appType, String entryRole);

    boolean hasLoginThirdAppPlugin();

    String getMainPageLogoData(String langStr);

    Long getPrivacyStatement(Long userId, Lang lang, String source);
}
