/*
 * Configures the older, non-new portal menu list on top of MyMarksAbstract. It supplies the apps
 * the user has permission for through PortalUsableFuncUtil's cached lookup and names the form used
 * to set marks. After new data is created, it injects a common-function control into the menu
 * panel.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.metadata.form.control.CommonFunctionControlAp;
import kd.bos.form.container.Container;
import kd.bos.portal.pluginnew.common.MyMarksAbstract;
import kd.bos.portal.util.PortalUsableFuncUtil;

public class PortalMenuListPlugin extends MyMarksAbstract {

	/**
	 * 是否新版菜单
	 */
	@Override
	public boolean isNewPortal() {
		return false;
	}

	/**
	 * 有权限的应用
	 */
	@Override
	public JSONArray getHasPerApps() {
		// logger is inherited from the base class; each call builds a fresh helper bound to this
		// view.
		PortalUsableFuncUtil portalUsableFuncUtil = new PortalUsableFuncUtil(logger, this.getView());
		JSONArray apps = portalUsableFuncUtil.getUserHasPerAppWithCache();
		return apps;
	}

	/**
	 * 设置菜单窗口标识
	 */
	@Override
	public String getSetMarksFormId() {
		return "portal_setcommonfunc";
	}

	/**
	 * 创建常用功能控件并加入菜单面板
	 */
	@Override
	public void afterCreateNewDataDo() {
		Container c = (Container) getControl("panel_menulist");

		// If the menu panel is absent, nothing is added and the two elements below stay visible.
		if (c == null) {
			return;
		}

		String key = "commonfuncap";
		CommonFunctionControlAp commonFuncAp = new CommonFunctionControlAp();
		commonFuncAp.setKey(key);
		commonFuncAp.setName(new LocaleString(ResManager.loadKDString("常用功能控件", "PortalMenuListPlugin_0", "bos-portal-plugin")));

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(commonFuncAp.createControl());
		c.addControls(list);

		// The key must equal the one set on the new control so that this height limit of 75
		// reaches it.
		Map<String, Object> map = new HashMap<String, Object>(1);
		map.put("maxViewHeight", 75);
		getView().updateControlMetadata("commonfuncap", map);

		// These are hidden only after the control has been added, on the same path.
		getView().setVisible(false, new String[]{"panel_addbutton","label_setpopular"});
	}
}
