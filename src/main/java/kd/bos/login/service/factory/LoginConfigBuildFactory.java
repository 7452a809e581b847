/*
 * Chooses the factory that supplies the login configuration service from a type string.
 */
package kd.bos.login.service.factory;

/**
 * 按取服务的方式选择登录配置服务工厂
 */
public class LoginConfigBuildFactory {

    /**
     * 业务扩展插件方式，从扩展点 BOS_SVC_LOGIN_CONFIG 取服务
     */
    private static final String BIZ_EXT_PLUGIN = "bizextplugin";

    /**
     * 带完整参数的扩展插件方式，同样从扩展点取服务
     */
    private static final String EXT_CONFIG_PLUGIN = "extConfigPlugin";

    private LoginConfigBuildFactory() {
    }

    /**
     * 扩展插件方式使用扩展工厂，其他方式（包括 null）按接口名取插件
     *
     * @param type 取服务的方式
     * @return 工厂
     */
    public static BaseFactory getFactory(String type) {
        // The match is case-sensitive, and calling equals on the constants keeps a null type safe.
        // Both extension types share the extension factory. Any other value, including null or
        // "BizExtPlugin", falls back to LoginConfigServiceFactory.
        if (BIZ_EXT_PLUGIN.equals(type) || EXT_CONFIG_PLUGIN.equals(type)) {
            return LoginConfigServiceExtFactory.getInstance();
        }
        return LoginConfigServiceFactory.getInstance();
    }
}
