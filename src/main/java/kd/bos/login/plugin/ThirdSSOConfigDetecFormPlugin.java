/*
 * Form plugin that checks connectivity for one third-party SSO configuration as soon as the check
 * form is created. The key passed as pkValue is kept in the page cache and the record is loaded. A
 * login request built from the record's user, app id, account id and secret is then posted to its
 * url with /api/login.do appended. When the request returns without throwing, net_labelap2 is
 * hidden and net_labelap1 shown; on any failure net_flexpanelap3 and net_labelap3 are shown and
 * net_labelap2 is hidden.
 */
package kd.bos.login.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 第三方单点配置连通性检测-表单插件
 */
public class ThirdSSOConfigDetecFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Object pkValue = fsp.getCustomParam("pkValue");
		if (pkValue != null) {
			// detecThirdSSOConfig reads the key back from this cache entry rather than from its
			// argument.
			this.getView().getPageCache().put("pkValue", pkValue.toString());
			detecThirdSSOConfig(pkValue);
		}
	}

	private void detecThirdSSOConfig(Object pkValue) {
		try {
			pkValue = this.getView().getPageCache().get("pkValue");
			// 第三方系统地址
			DynamicObject data = BusinessDataServiceHelper.loadSingle(pkValue, "third_sso_auth_config");
			String url = data.getString("url");
			Map<String, Object> body = getRequestBody(data);
			detecNetworkservice(url, null, body);
		} catch (Exception e) {
			this.getView().setVisible(true, "net_flexpanelap3", "net_labelap3");
			this.getView().setVisible(false, "net_labelap2");
			return;
		}
	}

	private Map<String, Object> getRequestBody(DynamicObject data) {
		Map<String, Object> body = new HashMap<>(8);
		body.put("user", data.getString("thirduser"));
		body.put("usertype","UserName");
		String appId = data.getString("appid");
		body.put("appId", appId);
		String thirdAccountId = data.getString("accountid");
		body.put("accountId", thirdAccountId);
		String appSecuret = data.getString("appsecret");
		if (Encrypters.isEncrypted(appSecuret)) {
			appSecuret = Encrypters.decode(appSecuret);
		}
		body.put("appSecuret", appSecuret);
		return body;
	}

	private Map<String, Object> detecNetworkservice(String url, Map<String, String> headerParam, Map<String, Object> body) {
		Map<String, Object> result = new HashMap<>(8);
		try {
			// Any exception from the request, not only a timeout, is reported as timed out.
			result = getAccessToken(url, headerParam, body);
		}catch (Exception e) {
			this.getView().setVisible(true, "net_flexpanelap3", "net_labelap3");
			this.getView().setVisible(false, "net_labelap2");
			throw new KDException(new ErrorCode("timed out", "timed out"));
		}
		// Reached whenever the request returns without throwing, whatever the response body
		// contains.
		this.getView().setVisible(false, "net_labelap2");
		this.getView().setVisible(true, "net_labelap1");
		return result;
	}

	private static Map<String, Object> getAccessToken(String url, Map<String, String> headerParam, Map<String, Object> body) throws Exception {
		String resp = HttpClientUtils.postAppJson(url + "/api/login.do", headerParam, body);
		Map<String, Object> result = new HashMap<>(8);
		if (StringUtils.isNotEmpty(resp)) {
			result = (Map<String, Object>)JSONUtils.cast(resp, HashMap.class, true);
		}
		return result;
	}
}
