/*
 * List plugin for third-party SSO authentication configurations. The detection button requires
 * exactly one selected row and opens the connectivity check form modally with that row's key. The
 * default login page button asks for confirmation; confirmCallBack then clears the flag on every
 * record that has it and sets it on the selected record. Before the enable and disable operations
 * run, updateData writes the new enable value and modification time to the selected records whose
 * value differs.
 */
package kd.bos.login.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 第三方认证配置-列表插件
 */
public class ThirdSSOAuthConfigListPlugin extends AbstractListPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("detec_accessurl_btn".equals(evt.getItemKey())) {
			ListSelectedRowCollection list = this.getSelectedRows();
			// An empty selection and a multiple selection show the same message asking for one
			// row.
			if (list == null || list.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。","ThirdSSOAuthConfigListPlugin_0", "bos-portal-plugin",new Object[0]));
				return;
			}
			if (list != null && list.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。","ThirdSSOAuthConfigListPlugin_0", "bos-portal-plugin",new Object[0]));
				return;
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("third_ssoconfig_detec");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// Both the whole selection and the single key are passed; the detection form in this
			// document reads only pkValue.
			formShowParameter.setCustomParam("selectedRows", list);
			formShowParameter.setCustomParam("pkValue", list.get(0).getPrimaryKeyValue());
			this.getView().showForm(formShowParameter);
		} else if ("btn_default_login_page".equals(evt.getItemKey())) {
			ListSelectedRowCollection list = this.getSelectedRows();
			// Unlike the detection button, an empty selection here returns without any message.
			if (list == null || list.size() == 0) {
				return;
			}
			if (list != null && list.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。","ThirdSSOAuthConfigListPlugin_0", "bos-portal-plugin",new Object[0]));
				return;
			}
			// The callback id set_default_login_page routes the user's answer to confirmCallBack.
			this.getView().showConfirm(ResManager.loadKDString("设置指定单点登录认证系统作为当前系统的登录页，在当前系统未登录时，跳转至单点认证系统的登录页并使用该系统的账号登录访问当前系统。","ThirdSSOAuthConfigListPlugin_2", "bos-portal-plugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("set_default_login_page", this));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		// The selection is read for every operation, but only disable and enable pass its keys on.
		ListSelectedRowCollection list = this.getSelectedRows();
		Object[] pkVal = list.getPrimaryKeyValues();
		if (StringUtils.equals("disable", formOperate.getOperateKey())) {
			// Disable writes "0" and enable writes "1" into the enable field.
			updateData(pkVal, "0");
		} else if (StringUtils.equals("enable", formOperate.getOperateKey())) {
			updateData(pkVal, "1");
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("set_default_login_page".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			ListSelectedRowCollection list = this.getSelectedRows();
			// Uses the first selected row; itemClick allowed the confirmation only when one row
			// was selected.
			Object pkVal = list.get(0).getPrimaryKeyValue();
			// Loads every record currently flagged as default, which may include the selected one;
			// it is cleared here and flagged again below.
			DynamicObject[] array = BusinessDataServiceHelper.load("third_sso_auth_config", "id,default_login_page,modifytime", new QFilter[] {new QFilter("default_login_page", "=","1")});
			List<DynamicObject> updateList = new ArrayList<>(8);
			for (DynamicObject thirdAuthConfigData : array) {
				thirdAuthConfigData.set("default_login_page", "0");
				thirdAuthConfigData.set("modifytime", new Date());
				updateList.add(thirdAuthConfigData);
			}
			if (updateList != null && updateList.size() > 0) {
				SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
			}
			// The selected record is loaded after the clearing update so that the save below sets
			// the flag last.
			DynamicObject data = BusinessDataServiceHelper.loadSingle(pkVal, "third_sso_auth_config");
			data.set("default_login_page", "1");
			data.set("modifytime", new Date());
			// Saved after the clearing update, so the selected record ends as the only one flagged
			// as default.
			SaveServiceHelper.save(new DynamicObject[] {data});
			this.getView().showSuccessNotification(ResManager.loadKDString("设置默认登录页成功。","ThirdSSOAuthConfigListPlugin_1", "bos-portal-plugin",new Object[0]));
			this.getView().updateView();
		}
	}

	/**
	 * Sets enable on the records with the given keys, skipping any already at that value, and
	 * saves nothing when all match; keys {1,2} with current values "1" and "0" and enable "0"
	 * update only record 1.
	 */
	private void updateData(Object[] pkVal, String enable) {
		List<DynamicObject> updateList = new ArrayList<>(8);
		// The load by keys takes the entity type, so it is fetched from metadata first.
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("third_sso_auth_config");
		DynamicObject[] data = BusinessDataServiceHelper.load(pkVal, mainEntityType);
		for (DynamicObject obj : data) {
			if (!enable.equals(obj.getString("enable"))) {
				obj.set("enable", enable);
				obj.set("modifytime", new Date());
				updateList.add(obj);
			}
		}
		if (updateList.size() > 0) {
			SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
		}
	}
}
