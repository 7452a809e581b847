/*
 * Drives the portal parameter form's control visibility from two checkbox values. On new data, the
 * main page tab checkbox is set from whether the tab key field already holds text, and the tab key
 * field and the update interval field are shown or hidden to match. Later changes to either
 * checkbox re-run the matching step. In an OEM environment two content controls are also hidden.
 */
package kd.bos.portal.plugin.param;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.util.StringUtils;

public class PortalParameterPlugin extends AbstractFormPlugin {

	private static final String FLEXWEBXIAOK = "flexwebxiaok";
	private static final String MAINPAGE_TAB_KEY = "mainpage_tab_key";
	private static final String CHECKMAINPAGE_TAB_KEY = "checkmainpage_tab_key";

	@Override
	public void afterCreateNewData(EventObject e) {
		Object mainPageTab = getModel().getValue(MAINPAGE_TAB_KEY);
		// A null value or an empty string counts as unset, so the checkbox starts unchecked and
		// the tab key field hidden.
		boolean isTabKeyVisible = mainPageTab != null && StringUtils.isNotEmpty(mainPageTab.toString()) ? true : false;
		this.getModel().setValue(CHECKMAINPAGE_TAB_KEY, !!isTabKeyVisible);
		this.getView().setVisible(!!isTabKeyVisible, new String[] { MAINPAGE_TAB_KEY });
		// Run here as well as on change, so the interval field matches the value the new record
		// starts with.
		billCountChange();
		boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
		if (oemEnv) {
			this.getView().setVisible(false, new String[] { "flexpanelap231", "showcontent" });
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String name = e.getProperty().getName();
		switch (name) {
		case CHECKMAINPAGE_TAB_KEY:
			newPortalChange();
			break;
		case "form_save_change_enable":
			billCountChange();
			break;
		default:
			break;
		}
	}

	/**
	 * 新门户选项修改值，控制门户页面ID的显示，取消勾选时清空
	 */
	private void newPortalChange() {
		Object result = this.getModel().getValue(CHECKMAINPAGE_TAB_KEY);
		boolean isVisible = Boolean.parseBoolean(result.toString());
		this.getView().setVisible(isVisible, new String[] { MAINPAGE_TAB_KEY });
		// Unchecking clears the tab key as well as hiding it, so no hidden value is kept.
		if (!isVisible) {
			this.getModel().setValue(MAINPAGE_TAB_KEY, "");
		}
	}

	/**
	 * 根据 form_save_change_enable 的值控制 update_between_time 控件的显示
	 */
	private void billCountChange() {
		Object result = this.getModel().getValue("form_save_change_enable");
		// Boolean.parseBoolean gives true only for the text true, in any case, so any other value
		// hides the interval field.
		boolean isVisible = Boolean.parseBoolean(result.toString());
		this.getView().setVisible(isVisible, new String[] { "update_between_time" });
	}
}
