package kd.bos.portal.plugin.trace;

import kd.sdk.annotation.SdkInternal;

/**
 * <p>
 * 菜单访问跟踪服务
 * </p>
 */
public interface MenuTraceService {
    
    
    /**
     * 记录菜单访问
     *
     * @param menuId      菜单ID
     * @param appId       子系统ID
     * @param menuName    名称
     * @param formId      表单ID
     * @param isMobile    是否移动端
     * @param pcClientUrl 客户端地址
     * @param userName    用户名
     */
    @SdkInternal
    void traceMenu(String menuId, String appId, String menuName, String formId, boolean isMobile,
            String pcClientUrl, String userName);
}
