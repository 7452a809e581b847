/*
 * Form plugin for a third-party single sign-on configuration that switches fields and buttons by
 * the record's source and integration mode, and stamps the modification time on save. After
 * binding, a source of 0 disables the connection fields and hides the confirm and SSO plugin
 * buttons. An integration mode of 0 then hides the SSO plugin button; any other mode hides the
 * parameter fields in FILED_ARRAY. Editing integmode applies the same rule, showing one group and
 * hiding the other.
 */
package kd.bos.login.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 第三方单点配置-表单插件
 */
public class ThirdSSOAuthConfigFormPlugin extends AbstractFormPlugin {
	private static final String SSO_PLUGIN = "sso_plugin";
	/**
	 * Field keys shown or hidden together by integration mode; thirduser is in this group but is
	 * not among the fields disabled for source 0.
	 */
	public static final String[] FILED_ARRAY = {"accountid", "url", "userflag", "appsecret", "thirduser"};
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(SSO_PLUGIN);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object source = this.getModel().getValue("source");
		if (source != null && "0".equals(source.toString())) {
			// Disabling does not hide anything, so the integration mode check below still decides
			// whether these fields are visible.
			this.getView().setEnable(false, "integmode", "systemname", "accountid", "url", "userflag", "appsecret");
			// 隐藏确定按钮
			this.getView().setVisible(false, "buttonap_confirm");
			// 隐藏单点插件按钮
			this.getView().setVisible(false, "sso_plugin");
		}
		Object integmode = this.getModel().getValue("integmode");
		// 集成方式为0时隐藏单点插件按钮，否则隐藏集成参数字段
		if (integmode != null && "0".equals(integmode.toString())) {
			this.getView().setVisible(false, "sso_plugin");
		} else {
			this.getView().setVisible(false, FILED_ARRAY);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		// 集成方式改变事件
		if (StringUtils.equals("integmode", fieldKey)) {
			Object integmode = this.getModel().getValue("integmode");
			// 集成方式为0时显示集成参数字段
			if (integmode != null && "0".equals(integmode.toString())) {
				// Each branch both shows and hides, because afterBindData only hides one group and
				// a mode switch must bring the other back.
				this.getView().setVisible(true, FILED_ARRAY);
				this.getView().setVisible(false, "sso_plugin");
			} else {
				this.getView().setVisible(false, FILED_ARRAY);
				this.getView().setVisible(true, "sso_plugin");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		// 保存按钮事件
		if (StringUtils.equals("save", formOperate.getOperateKey())) {
			// Set before the save operation runs, so the new time is written with the saved
			// record.
			this.getModel().setValue("modifytime", new Date());
		}
	}
	
}
