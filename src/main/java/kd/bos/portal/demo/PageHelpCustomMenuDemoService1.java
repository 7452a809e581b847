/*
 * Adds four entries to the help center menu and hides no built-in item. getPageHelpCustomMenus
 * declares each icon, label and key. click routes on the key, either opening a web address or
 * passing a form id to openPage. openPage queues the client actions that slide that form in from
 * the right, so the three form entries share one panel setup.
 */
package kd.bos.portal.demo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.portal.service.IPageHelpCustomMenuService;
import kd.bos.portal.service.bo.PageHelpCustomMenu;
import kd.bos.portal.service.enums.PageHelpMenuEnum;

/**
 * @description  帮助中心自定义菜单
 *
 *   自定义的帮助中心的行为。
 *
 *   参数名称   |   类型     |   参数解释
 *   name      |   String   |   菜单名称
 *   key       |   String   |   菜单的键, 点击菜单时此处的key会传入click方法中，根据key做一些操作。
 *   icon      |   String   |   菜单图标，使用kdfont的图标样式
 */
public class PageHelpCustomMenuDemoService1 implements IPageHelpCustomMenuService {
    @Override
    public List<PageHelpCustomMenu> getPageHelpCustomMenus() {
    	// Two entries share the label "TEST SLIDE3". Only their keys, gongzuotai and
    	// testtonzhiKey, tell them apart in click.
    	List<PageHelpCustomMenu> list = new ArrayList<>();
		PageHelpCustomMenu pageHelpCustomMenu = new PageHelpCustomMenu();
		pageHelpCustomMenu.setIcon("kdfont kdfont-xietongyun");
		pageHelpCustomMenu.setName("TEST SLIDE2");
		pageHelpCustomMenu.setKey("xietongyun");
		list.add(pageHelpCustomMenu);
		PageHelpCustomMenu menu2 = new PageHelpCustomMenu();
		menu2.setIcon("kdfont kdfont-gongzuotai");
		menu2.setName("TEST SLIDE3");
		menu2.setKey("gongzuotai");
		list.add(menu2);
		PageHelpCustomMenu pageHelpCustomMenu1 = new PageHelpCustomMenu();
		pageHelpCustomMenu1.setIcon("kdfont kdfont-tongzhi10");
		pageHelpCustomMenu1.setName("TEST SLIDE3");
		pageHelpCustomMenu1.setKey("testtonzhiKey");
		list.add(pageHelpCustomMenu1);
		PageHelpCustomMenu menu3 = new PageHelpCustomMenu();
		menu3.setIcon("kdfont kdfont-shequ");
		menu3.setName("TEST REDIRECT2");
		menu3.setKey("shequmenu");
		list.add(menu3);
        return list;
    }

    @Override
    public void click(String key, IFormView view) {
		// Three keys call openPage with their own form: bos_portal_about, bos_personalsettings and
		// sys_login_config. shequmenu opens a web address, and any unmatched key does nothing.
		if("xietongyun".equals(key)) {
			String formId = "bos_portal_about";
			openPage(view, formId);
		}else if("shequmenu".equals(key)){
			view.openUrl("https://www.baidu.com.com/");
		}else if("gongzuotai".equals(key)) {
			String formId = "bos_personalsettings";
			openPage(view, formId);
		}else if("testtonzhiKey".equals(key)) {
			String formId = "sys_login_config";
			openPage(view, formId);
		}
	}

	// 以右侧滑出的方式打开指定表单
	private void openPage(IFormView view, String formId) {
		// Queues two client actions on the view in order. The first configures the slide panel for
		// formId with direction, visual style, offset (49 from the top, 28 from the right), shadow
		// and z-index. The second shows that panel for the same formId.
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		Map<String, Object> slideBillParam = new HashMap<>(1);
		slideBillParam.put("direction", "right");
		slideBillParam.put("formId", formId);
		slideBillParam.put("visualStyle", "newDesign");
		Map<String, Object> offset = new HashMap<String, Object>();
		offset.put("top", 49);
		offset.put("right", 28);
		// offsetInAllDC and style are nested maps placed as single values in the action
		// parameters.
		slideBillParam.put("offsetInAllDC", offset);
		Map<String, Object> style = new HashMap<String, Object>();
		style.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
		style.put("zIndex", "1051");
		slideBillParam.put("style", style);
		proxy.addAction("setSlideBillFormId", slideBillParam);
		Map<String, Object> showSlideBillParam = new HashMap<>(1);
		showSlideBillParam.put("formId", formId);
		proxy.addAction("showSlideBill", showSlideBillParam);
	}

	@Override
    public Set<PageHelpMenuEnum> getHiddenItem() {
        // Returns an empty set, so it names no built-in item to hide.
        Set<PageHelpMenuEnum> datas = new HashSet<>();
        return datas;
    }

}
