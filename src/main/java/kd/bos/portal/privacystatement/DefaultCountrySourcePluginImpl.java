/*
 * Default country source: loads the current user's bos_user record and returns its country
 * reference's id, or 0 when none is set.
 */
package kd.bos.portal.privacystatement;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DefaultCountrySourcePluginImpl implements ICountrySourcePlugin
{

	@Override
	public long getCountryId()
	{
		RequestContext context = RequestContext.get();
		long userId = context.getCurrUserId();
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		DynamicObject country = user.getDynamicObject("country");

		return country == null ? 0L : (long) country.get("id");
	}
}
