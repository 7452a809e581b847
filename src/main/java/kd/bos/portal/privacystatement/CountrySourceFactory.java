/*
 * Resolves the country id for the current request through the extension point keyed for privacy
 * statements, using the user-based default plugin unless a replacement is registered.
 */
package kd.bos.portal.privacystatement;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CountrySourceFactory
{
	private static Log logger = LogFactory.getLog(CountrySourceFactory.class);

	public static long getCountryId()
	{
		// Stays 0 when the plugin call fails or yields an empty list, since get(0) then throws and
		// the exception is only logged at info level.
		long countryId = 0L;
		try
		{
			DefaultCountrySourcePluginImpl defaultPlugin = new DefaultCountrySourcePluginImpl();
			PluginProxy<ICountrySourcePlugin> pluginProxy = PluginProxy.create(defaultPlugin,
					ICountrySourcePlugin.class, "BOS_SVC_PORTAL_PRIVACY_STATEMENT_COUNTRY",
					null);
			// Only the first returned id is used.
			List<Long> countryIdList = pluginProxy.callReplaceIfPresent(ICountrySourcePlugin::getCountryId);
			countryId = countryIdList.get(0);
		}
		catch (Exception e)
		{
			logger.info("CountrySourceFactory getCountrySourcePlugin error", e);
		}
		return countryId;
	}
}
