/*
 * Home page of the old portal. It reuses MainPageAbstract, reports that it is not the new portal,
 * names the user icon control and registers two slide-out forms.
 */
package kd.bos.portal.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.portal.pluginnew.common.MainPageAbstract;

/**
 * description: 主页（旧版门户）
 */
public class MainPagePlugin extends MainPageAbstract {

    @Override
    public String getUsericon() {
        return "usericon";
    }

    @Override
    public boolean isNewPortal() {
        return false;
    }

    /**
     * 设置滑出式单据：旧版门户的消息列表从右侧滑出，常用菜单列表从顶部滑出
     */
    @Override
    public void setSlideBill(IClientViewProxy proxy) {
        // Each setSlideBillFormId action carries a direction and a form id. The marked menu list
        // also gets an offset from TOP, a constant not declared in this class.
        Map<String, Object> taskAndMsg = new HashMap<>(2);
        taskAndMsg.put("direction", "right");
        taskAndMsg.put("formId", "bos_portal_taskandmsg");
        proxy.addAction("setSlideBillFormId", taskAndMsg);

        Map<String, Object> markedMenu = new HashMap<>(3);
        markedMenu.put("direction", "top");
        markedMenu.put("formId", "portal_usermarkedmenulist");
        markedMenu.put("offset", TOP);
        proxy.addAction("setSlideBillFormId", markedMenu);
    }
}
