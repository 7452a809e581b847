/*
 * Post-login hook for third-party apps that returns a result map. A non-empty tenant property
 * third.app.after.login switches the outcome from a temporary login to a blocked one.
 */
package kd.bos.portal.demo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.login.service.IThirdAppExtService;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;

/**
 * third-app
 * 登录后的拦截做法
 */
public class ThirdAppDemo implements IThirdAppExtService
{
    /**
     * @param userId 用户id
     * @param appType 应用类型
     * @param entryRole 登录入口
     * @return 包含 temporaryLogin、success、errorcode、errormsg 的结果
     */
    @Override
    public Map<String, Object> afterLoginApps(Long userId, String appType, String entryRole) {
        HashMap<String, Object> map = new HashMap<>(4);
        // 默认不需要鉴权
        map.put("temporaryLogin", true);
        // success false and errorcode 306 are the same in both outcomes; only temporaryLogin and
        // errormsg change.
        map.put("success", false);
        map.put("errorcode", 306);
        map.put("errormsg", "LOGIN SUCCESS");
        // Only this tenant property decides the result. userId, appType and entryRole are not
        // read.
        String proptyByTenant = SystemPropertyUtils.getProptyByTenant("third.app.after.login", RequestContext.get().getTenantId());
        // 配置了扩展逻辑时拦截，要登录第三方应用需要鉴权
        if (StringUtils.isNotEmpty(proptyByTenant)) {
            map.put("temporaryLogin", false);
            map.put("errormsg", "LOGIN FAIL");
        }
        return map;
    }
}
