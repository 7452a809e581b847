/*
 * Resolves the login configuration service from plugins registered under the BOS_SVC_LOGIN_CONFIG
 * extension key, through one eagerly created shared instance whose constructor is private.
 */
package kd.bos.login.service.factory;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.ILoginConfigService;
import kd.bos.util.CollectionUtils;

public class LoginConfigServiceExtFactory implements BaseFactory {

    private static Log logger = LogFactory.getLog(LoginConfigServiceExtFactory.class);
    private static final LoginConfigServiceExtFactory instance = new LoginConfigServiceExtFactory();

    private LoginConfigServiceExtFactory() {
    }

    public static LoginConfigServiceExtFactory getInstance() {
        return instance;
    }

    @Override
    public ILoginConfigService getLoginConfigService() {

        ILoginConfigService loginConfigService = null;
        try {
            PluginProxy<ILoginConfigService> pluginProxy = PluginProxy.create(null, ILoginConfigService.class, "BOS_SVC_LOGIN_CONFIG", null);
            List<ILoginConfigService> plugins = pluginProxy.getPlugins();
            // When getPlugins returns null or an empty list, loginConfigService stays null and
            // that null is returned.
            if (CollectionUtils.isNotEmpty(plugins)) {
                // Only the first plugin in the list is used; any further ones are ignored.
                loginConfigService = plugins.get(0);
            }
        } catch (Exception e) {
            // Any exception while creating the proxy or listing plugins is logged at info level
            // and turns into a null result instead of propagating.
            logger.info("getLoginConfigService error", e);
        }

        return loginConfigService;
    }


}
