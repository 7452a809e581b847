/*
 * Adds two entries to the help center menu and hides two built-in items. getPageHelpCustomMenus
 * declares each entry's icon, label and key. click receives that key and either queues client
 * actions that slide a form in from the right or opens a web address. The keys set in the menu
 * list must match the strings tested in click.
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
public class PageHelpCustomMenuDemoService implements IPageHelpCustomMenuService {
    @Override
    public List<PageHelpCustomMenu> getPageHelpCustomMenus() {
    	// Entries are added in display order, and each key is unique so click can route on it.
    	List<PageHelpCustomMenu> list = new ArrayList<>();
		PageHelpCustomMenu pageHelpCustomMenu = new PageHelpCustomMenu();
		pageHelpCustomMenu.setIcon("kdfont kdfont-xietongyun");
		pageHelpCustomMenu.setName("TEST SLIDE1");
		pageHelpCustomMenu.setKey("testMenuKey");
		list.add(pageHelpCustomMenu);
		PageHelpCustomMenu menu2 = new PageHelpCustomMenu();
		menu2.setIcon("kdfont kdfont-gongzuotai");
		menu2.setName("TEST REDIRECT1");
		menu2.setKey("secondMenu");
		list.add(menu2);
        return list;
    }

    @Override
    public void click(String key, IFormView view) {
		// Queues two actions in order. setSlideBillFormId first configures the panel: right side,
		// newDesign style, offset 49 from the top and 28 from the right, a shadow and z-index
		// 1051. showSlideBill then shows it for the same formId. Any key other than these two does
		// nothing.
		if("testMenuKey".equals(key)) {
			String formId = "bos_portal_about_new";
			IClientViewProxy proxy = view.getService(IClientViewProxy.class);
			// Capacity 1 is only a sizing hint; the map grows to hold its five entries.
			Map<String, Object> slideBillParam = new HashMap<>(1);
			slideBillParam.put("direction", "right");
			slideBillParam.put("formId", formId);
			slideBillParam.put("visualStyle", "newDesign");
			Map<String, Object> offset = new HashMap<String, Object>();
			offset.put("top", 49);
			offset.put("right", 28);
			slideBillParam.put("offsetInAllDC", offset);
			Map<String, Object> style = new HashMap<String, Object>();
			style.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
			style.put("zIndex", "1051");
			slideBillParam.put("style", style);
			proxy.addAction("setSlideBillFormId", slideBillParam);
			Map<String, Object> showSlideBillParam = new HashMap<>(1);
			showSlideBillParam.put("formId", formId);
			proxy.addAction("showSlideBill", showSlideBillParam);
		}else if("secondMenu".equals(key)){
			// Opens a fixed external page in place of a form.
			view.openUrl("https://portal.example/home/");
		}
		
	}

    @Override
    public Set<PageHelpMenuEnum> getHiddenItem() {
        // Builds a new set on each call naming NEWGUIDE and COMMUNTITY as the built-in items to
        // hide.
        Set<PageHelpMenuEnum> datas = new HashSet<>();
        datas.add(PageHelpMenuEnum.NEWGUIDE);
        datas.add(PageHelpMenuEnum.COMMUNTITY);
        return datas;
    }

}
