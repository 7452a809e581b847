/*
 * Designer-side main console plugin for the new portal. It reports itself as the new portal, takes
 * the custom home page id from HomePageParameter, and decides which home tabs stay visible. A
 * non-blank public parameter mainpage_tab_key hides both the standard home tab and the GPT home
 * tab. Otherwise the GPT home switch, when TRUE, swaps the standard tab for the GPT one.
 */
package kd.bos.portal.pluginnew.newmainpage;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.portal.pluginnew.common.HomePageParameter;
import kd.bos.portal.pluginnew.common.MainConsoleDesignerAbstract;
import kd.bos.portal.util.SystemParamConfigUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MainConsoleDesignerNewPlugin extends MainConsoleDesignerAbstract {
	@Override
	public boolean isNewPortal() {
		return true;
	}

	@Override
	public void invalidHomePage() {
        String tabKey = (String) SystemParamServiceHelper.getPublicParameter("mainpage_tab_key");
        if(StringUtils.isNotBlank(tabKey)){
            getView().setVisible(Boolean.FALSE,"tabpageap");
            getView().setVisible(Boolean.FALSE,"gpt_home_page");
        }else {
             Boolean choose = SystemParamConfigUtils.getGPTHomeSwitch();
             // Boolean.TRUE.equals avoids unboxing a null switch value; null or FALSE leaves both
             // tabs untouched.
             if (Boolean.TRUE.equals(choose)){
                 // 隐藏首页
                 getView().setVisible(Boolean.FALSE,"tabpageap");
                 // 展示gpt首页
                 getView().setVisible(Boolean.TRUE,"gpt_home_page");
             }
        }
    }

	@Override
	public String getCustomHomePageId() {
		return HomePageParameter.getCustomHomePageId();
	}
}
