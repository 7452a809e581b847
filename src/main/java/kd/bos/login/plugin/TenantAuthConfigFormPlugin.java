/*
 * Fills the tenant auth config form from the chosen tenant: when the tenant field changes to a
 * non-null value, it copies accountid, appid, appsecret and name into the form and builds url from
 * serverip, serverport and web_app. Clearing the tenant leaves the fields as they were.
 */
package kd.bos.login.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 租户授权配置编辑页面
 */
public class TenantAuthConfigFormPlugin extends AbstractFormPlugin {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		if (StringUtils.equals("tenant", fieldKey)) {
			Object data = getModel().getValue("tenant");
			if (data != null) {
				DynamicObject tenant = (DynamicObject) data;
				getModel().setValue("accountid", tenant.getString("accountid"));
				// Blank parts are skipped: serverip h, serverport 8080 and web_app /app give
				// h:8080/app, a port alone gives :8080, and all blank give an empty string.
				StringBuilder url = new StringBuilder();
				if (StringUtils.isNotBlank(tenant.getString("serverip"))) {
					url.append(tenant.getString("serverip"));
				}
				if (StringUtils.isNotBlank(tenant.getString("serverport"))) {
					url.append(":").append(tenant.getString("serverport"));
				}
				if (StringUtils.isNotBlank(tenant.getString("web_app"))) {
					url.append(tenant.getString("web_app"));
				}
				getModel().setValue("url", String.valueOf(url));
				getModel().setValue("appid", tenant.getString("appid"));
				getModel().setValue("appsecret", tenant.getString("appsecret"));
				getModel().setValue("systemname", tenant.getString("name"));
			}
		}
	}

}
