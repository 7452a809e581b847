// Stand-in for the host platform: the login page customisation extension that projects implement.
package kd.bos.login.service;

import java.util.List;

import kd.bos.login.service.dto.CustomLoginConfig;
import kd.bos.login.service.dto.CustomLoginParams;
import kd.bos.login.service.dto.CustomPolicyLink;

public interface ILoginConfigService {
    CustomLoginConfig getCustomLoginConfig(List<String> language);

    /** With the full parameters; by default only their language list is used. */
    default CustomLoginConfig getCustomLoginConfig(CustomLoginParams params) {
        return getCustomLoginConfig(params.getLangList());
    }

    List<List<CustomPolicyLink>> getCustomPolicyLink(List<String> language);

    String getMainPageCustomLogo(String language);
}
