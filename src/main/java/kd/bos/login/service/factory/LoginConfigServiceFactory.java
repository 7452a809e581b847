/*
 * Looks up the login configuration service the same way as the extension factory, but keys the
 * plugin lookup on the fully qualified interface name instead of an extension key.
 */
package kd.bos.login.service.factory;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.ILoginConfigService;
import kd.bos.util.CollectionUtils;

public class LoginConfigServiceFactory implements BaseFactory {

    private static Log logger = LogFactory.getLog(LoginConfigServiceFactory.class);
    /**
     * The shared instance is not final and the class declares no constructor, so getInstance
     * returns this one object but other instances can still be made with new.
     */
    private static LoginConfigServiceFactory instance = new LoginConfigServiceFactory();

    public static LoginConfigServiceFactory getInstance() {
        return instance;
    }

    @Override
    public ILoginConfigService getLoginConfigService() {

        ILoginConfigService loginConfigService = null;
        try {
            PluginProxy<ILoginConfigService> pluginProxy = PluginProxy.create(null, ILoginConfigService.class, "kd.bos.login.service.ILoginConfigService", null);
            List<ILoginConfigService> plugins = pluginProxy.getPlugins();
            if (CollectionUtils.isNotEmpty(plugins)) {
                // The first plugin wins; with none registered the result stays null.
                loginConfigService = plugins.get(0);
            }
        } catch (Exception e) {
            // Failures are logged at info and swallowed, so callers get null rather than an
            // exception.
            logger.info("getLoginConfigService error", e);
        }

        return loginConfigService;
    }
}
