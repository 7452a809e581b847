/*
 * Looks up the privacy statement extension registered under a fixed extension-point key and
 * returns the first plugin found. It returns null when no plugin is registered or when the lookup
 * throws. A thrown failure is only logged at info level, so callers must handle null.
 */
package kd.bos.portal.service.factory;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.IExtPrivacyStatementService;

import org.apache.commons.collections4.CollectionUtils;

public class PrivacyStatementServiceFactory {
    private static Log logger = LogFactory.getLog(PrivacyStatementServiceFactory.class);

    public static IExtPrivacyStatementService getExtPrivacyStatementService(){
        IExtPrivacyStatementService privacyStatementService = null;
        try {
            PluginProxy<IExtPrivacyStatementService> pluginProxy = PluginProxy.create(null, IExtPrivacyStatementService.class, "BOS_SVC_PORTAL_PRIVACYSTATEMENT", null);
            List<IExtPrivacyStatementService> plugins = pluginProxy.getPlugins();
            if(!CollectionUtils.isEmpty(plugins)){
                // With several plugins registered, only the first one in the returned list is
                // used.
                privacyStatementService = plugins.get(0);
            }
        } catch (Exception e){
            logger.info("getExtPrivacyStatementService error", e);
        }

        return privacyStatementService;
    }
}
