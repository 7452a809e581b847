/*
 * List plugin for tenant authorization configurations. The toolbar dispense button and a click on
 * the distribution count both open the detail list in a modal. After rows are deleted, the plugin
 * removes the detail records that point at the deleted keys through either reference. It then
 * recounts, from the details that remain, how many point at each configuration and saves that
 * count on every configuration. Closing the dispense dialog refreshes the list.
 */
package kd.bos.login.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.DisCardUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 授权控制-列表插件
 */
public class TenantAuthConfigListPlugin extends AbstractListPlugin {
	private static Log logger = LogFactory.getLog(TenantAuthConfigListPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Item clicks reach itemClick only for items of the toolbarap toolbar registered here.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// 下发配置
		if ("baritemap_dispense".equals(evt.getItemKey())) {
			ListSelectedRowCollection selectedRows = getSelectedRows();
			// Keys of all selected rows are passed, not only the focused one, under the same
			// parameter name the hyperlink handler uses.
			Object[] data = selectedRows.getPrimaryKeyValues();
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("tenant_config_detail_list");
			fsp.setCustomParam("tenantAuthConfigPks", data);
			// The close callback makes closedCallBack refresh this list once the dialog closes, so
			// changed distribution counts appear.
			fsp.setCloseCallBack(new CloseCallBack(this, "close_config_detail"));
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(fsp);
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// The selection still holds the keys of the rows just deleted, which drive both the
		// cascade delete and the recount below.
		ListSelectedRowCollection selectedRows = getSelectedRows();
		Object[] ids = selectedRows.getPrimaryKeyValues();
		/** 删除主表记录时，关联子表也删除 */
		DeleteServiceHelper.delete("tenant_auth_config_detail",
				new QFilter[] { new QFilter("tenantconfigid.id", "in", ids)
						.or(new QFilter("authtenantconfigid.id", "in", ids)) });
		
		// 目标配置下发数量同步
		DynamicObject[] array = BusinessDataServiceHelper.load("tenant_auth_config_detail", "id,tenantconfigid",
				new QFilter[] { new QFilter("tenantconfigid.id", "not in", ids) });
		// Counts remaining details per configuration id; each detail adds one, so three details
		// pointing at id A give A -> 3.
		Map<String, Integer> map = new HashMap<>(8);
		for (DynamicObject data : array) {
			int num = 1;
			if (map.containsKey(data.getString("tenantconfigid.id"))) {
				num = map.get(data.getString("tenantconfigid.id")) + 1;
			}
			map.put(data.getString("tenantconfigid.id"), num);
		}
		// Every configuration is loaded with a null filter, so one left with no details is reset
		// to 0 instead of keeping its old count.
		DynamicObject[] configArray = BusinessDataServiceHelper.load("tenant_auth_config", "id,distributnum", null);
		for (DynamicObject config : configArray) {
			// A configuration id missing from the map gets 0; with A -> 3 and B absent, A stores 3
			// and B stores 0.
			int num = (map.get(config.getString("id")) != null) ? map.get(config.getString("id")) : 0;
			config.set("distributnum", num);
		}
		// One batch update writes all configurations, including those whose count did not change.
		SaveServiceHelper.update(configArray);
	}

	/*
	 * 超链接点击事件
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Only the distributnum column is intercepted; other hyperlinks keep their default
		// navigation.
		if (StringUtils.equals("distributnum", args.getHyperLinkClickEvent().getFieldName())) {
			// 取消默认跳转，打开下发明细
			args.setCancel(true);
			// The focused row is used rather than the selection, since the click targets a single
			// row.
			Object focusPk = ((IListView) getView()).getFocusRowPkId();
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("tenant_config_detail_list");
			// The type value set to detail distinguishes this opening from the toolbar one, which
			// passes no type.
			fsp.setCustomParam("type", "detail");
			// Only the clicked row's key is passed, as a one-element array, so the detail
			// list shows a single configuration.
			fsp.setCustomParam("tenantAuthConfigPks", new Object[] {focusPk});
			// No close callback is set here, so closing this dialog does not trigger the refresh
			// in closedCallBack.
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(fsp);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The refresh runs for any callback id, not only close_config_detail.
		getView().updateView();
	}

	private String getAccessToken(DynamicObject dynamicObject) {
		// Stays empty when the request throws, the response is empty or the response has no data,
		// so an empty string means no token.
		String token = "";
		try {
			Map<String, String> headerParam = new HashMap<>(8);
			Map<String, Object> body = new HashMap<>(8);
			body.put("user", dynamicObject.getString("thirduser"));
			body.put("usertype", "UserName");
			String appId = dynamicObject.getString("appid");
			body.put("appId", appId);
			String thirdAccountId = dynamicObject.getString("accountid");
			body.put("accountId", thirdAccountId);
			String appSecuret = dynamicObject.getString("appsecret");
			// The stored secret may be plain or encrypted; only an encrypted value is decoded
			// before it goes into the request body.
			if (Encrypters.isEncrypted(appSecuret)) {
				appSecuret = Encrypters.decode(appSecuret);
			}
			body.put("appSecuret", appSecuret);
			// Posts JSON to the record's url with /api/login.do appended, passing 5000 and 3000 as
			// the helper's two timeout arguments.
			String resp = HttpClientUtils.postAppJson(dynamicObject.getString("url") + "/api/login.do", headerParam,
					body, 5000, 3000);
			if (StringUtils.isNotEmpty(resp)) {
				Map<String, Object> result = (Map) JSONUtils.cast(resp, HashMap.class, true);
				if (result.get("data") != null) {
					Map<String, Object> tokenData = (Map<String, Object>) result.get("data");
					// If data lacks access_token, the resulting exception is caught below and the
					// empty token is returned.
					token = tokenData.get("access_token").toString();
				}
			}
		} catch (Exception e) {
			DisCardUtil.discard();
		}
		return token;
	}
}
