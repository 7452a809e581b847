/*
 * Old-portal personal center plugin that reuses the new-portal logic, but reports itself as not
 * the new portal.
 */
package kd.bos.portal.plugin;

import kd.bos.portal.pluginnew.common.PersonalSettingNewPlugin;

/**
 * 旧版门户个人中心插件：用户中心、主题的处理与新门户相同
 */
public class PersonalSettingPlugin extends PersonalSettingNewPlugin {

	@Override
	public boolean isNewPortal() {
		return false;
	}
}
