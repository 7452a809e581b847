package kd.bos.portal.privacy;

import kd.bos.lang.Lang;

/**
 * 隐私声明扩展服务，注册在扩展点 BOS_SVC_PORTAL_PRIVACY_STATEMENT
 */
public interface IPrivacyStatementExtService {

    /**
     * 获取要展示的隐私声明id
     *
     * @param userId 用户id
     * @param lang   登录页语言
     * @param source 来源
     * @return 隐私声明id，没有扩展的声明时返回 null
     */
    Long getPrivacyStatement(Long userId, Lang lang, String source);
}
