/*
 * New-portal personal center plugin. The user-center entry is shown only when the current user has
 * a row in bos_cloud_user_relation. Switching theme saves the chosen theme number and sends a
 * modifyTheme action with the saved number and version. It then rebuilds the theme control's
 * items, so the selection mark follows the user's stored theme.
 */
package kd.bos.portal.pluginnew.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 新门户个人中心插件
 */
public class PersonalSettingNewPlugin extends PersonalSettingAbstract {

	private static final String THEME_CUSTOM_CONTROL = "themecustomcontrol";

	/**
	 * Key in the map from getUserThemeNumAndVerNew that holds the user's current theme number.
	 */
	private static final String THEME_NUM = "themeNum";

	@Override
	public boolean isNewPortal() {
		return true;
	}

	/**
	 * 用户中心属于云账号，仅已绑定云账号的用户显示用户中心入口
	 */
	@Override
	public void userCenterDisplay() {
		QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
		// True when at least one relation row exists for the current user.
		boolean hasCloudAccount = QueryServiceHelper.exists("bos_cloud_user_relation", new QFilter[]{filter});
		getView().setVisible(hasCloudAccount, BTN_USERCENTER);
	}

	/**
	 * 切换主题：保存用户主题，通知前端换肤，并刷新主题控件的选中项
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void switchTheme(String args) {
		// The args JSON must carry a non-null "key" holding the theme number, since toString is
		// called on it.
		Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(args, Map.class);
		long userId = RequestContext.get().getCurrUserId();
		UserServiceHelper.setUserTheme(userId, map.get("key").toString());
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		// Reads the theme back after saving, so the client reskins with the stored number and
		// version.
		proxy.addAction("modifyTheme", UserServiceHelper.getUserThemeNumAndVerNew(userId));
		// Rebuilding the control moves isSelected to the newly saved theme.
		initTheme(getEnableThemeListSort());
	}

	/**
	 * 主题控件数据：每个启用的主题一项（id、text、color），用户当前主题为选中项
	 */
	@Override
	public void initTheme(DynamicObject[] theme) {
		// The current theme number is read once and compared against every theme below.
		Object current = UserServiceHelper.getUserThemeNumAndVerNew(RequestContext.get().getCurrUserId()).get(THEME_NUM);
		// Presized to the theme count; the theme array must not be null.
		List<Map<String, Object>> items = new ArrayList<>(theme.length);
		for (DynamicObject themeObj : theme) {
			Map<String, Object> item = new HashMap<>(8);
			String number = themeObj.getString(NUMBER);
			item.put("id", number);
			item.put("text", themeObj.getLocaleString("name").getLocaleValue());
			item.put(COLOR, themeObj.getString(COLOR));
			// Only exact equality counts. If current is "blue", only the theme numbered "blue" is
			// selected, and a theme with a null number is never selected.
			item.put("isSelected", number != null && number.equals(current));
			items.add(item);
		}
		CustomControl customControl = this.getControl(THEME_CUSTOM_CONTROL);
		customControl.setData(items);
	}
}
