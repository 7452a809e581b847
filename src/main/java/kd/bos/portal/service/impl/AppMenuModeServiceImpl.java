/*
 * Opens apps and their menus inside a sub main tab, with one shared instance serving all callers.
 * The overrides supply the target tab key and cap how many app tabs may be open. They also route
 * each menu form to the app's page view, which is found by app number plus the main page ID. If
 * that app view no longer exists, the user gets a timeout tip, or any pending client actions are
 * replayed.
 */
package kd.bos.portal.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.portal.service.MenuModeServiceAbstract;
import kd.bos.portal.service.bo.OpenPageContext;

/**
 * 应用菜单模式：应用及其菜单在子主页签中打开
 * 
 */
public class AppMenuModeServiceImpl extends MenuModeServiceAbstract {

	private static AppMenuModeServiceImpl instance = new AppMenuModeServiceImpl();

	public static AppMenuModeServiceImpl getInstance() {
		return instance;
	}

	@Override
	protected String getShowFormTargetKey() {
		return "_submaintab_";
	}

	@Override
	protected void openAppMenuProcess(OpenPageContext openPageContext) {
		showAppWithOpenType(openPageContext);

		doOpenMenu(openPageContext);

		// 处理灰度通知信息只显示一次
		openPageContext.getMainView().getPageCache().remove("Portal_LicenseGrayNotice_" + openPageContext.getAppNumber());
	}

	@Override
	protected boolean limitOpenPageNumber(OpenPageContext openPageContext, boolean isOpenApp) {
		if (!isOpenApp) {
			// 非应用页面不受限制
			return true;
		}

		IFormView mainPageView = openPageContext.getMainView();
		IPageCache homepagePageCache = mainPageView.getService(IPageCache.class);

		// 页签数包含首页等固定页签，未缓存时默认为3
		String homepageTabapCount = homepagePageCache.get("homepage_tabap_count");
		// A missing cache entry counts as 3 tabs, since the count includes fixed tabs such as the
		// home page. At 13 or more, no app is opened: the message is shown, and the current view's
		// actions are sent to the main view so the client displays it.
		int count = homepageTabapCount == null ? 3 : Integer.parseInt(homepageTabapCount);
		if (count >= 13) {
			mainPageView.showMessage(ResManager.loadKDString("最多只能同时打开10个应用。", "OpenPageUtils_3", "bos-portal-plugin"));
			openPageContext.getCurrentView().sendFormAction(mainPageView);
			return false;
		}

		return true;
	}

	@Override
	protected void showMenuPage(OpenPageContext openPageContext, FormShowParameter fsp) {
		String appNumber = openPageContext.getAppNumber();

		IFormView mainPageView = openPageContext.getMainView();
		IFormView view = openPageContext.getCurrentView();

		// The app's page view is registered under the app number joined to the main page ID, e.g.
		// app "fi" in main page "p1" gives "fip1".
		String appPageId = appNumber + mainPageView.getPageId();
		IFormView appPageView = mainPageView.getViewNoPlugin(appPageId);

		if (appPageView != null) {
			// When the current view is itself the app page, it replaces the view returned by
			// getViewNoPlugin, so the live instance with its plugins is used.
			if (appPageView.getPageId().equalsIgnoreCase(view.getPageId()))
			{
				appPageView = view;
			}

			List<IFormPlugin> pluginList = appPageView.getService(FormViewPluginProxy.class).getPlugIns();
			if (pluginList != null && pluginList.size() > 0) {
				// The app page's first plugin receives the close callback keyed "close_menupage"
				// when the menu form closes.
				fsp.setCloseCallBack(new CloseCallBack(pluginList.get(0), "close_menupage"));
			}

			if (view.getPageId().equals(appPageView.getPageId())) {
				view.showForm(fsp);
			} else {
				appPageView.showForm(fsp);
				// A form shown on another view queues its actions on that view, so they are
				// forwarded through the current view to reach the client.
				view.sendFormAction(appPageView);
			}
		}else{
			showPageTips(view);
		}
	}
	
	/**
	 * 应用缓存被清空，点击打开菜单界面，给出超时提示
	 * 
	 * @param view 当前页面视图
	 */
	private void showPageTips(IFormView view){
		List<Object> acts = view.getActionResult();
		
		// With no pending actions the app cache is treated as lost and a timeout tip is shown.
		// Otherwise the queued actions are sent to the client to run against this page ID.
		if (acts == null || acts.isEmpty()) {
			view.showTipNotification(ResManager.loadKDString("系统已超时，请刷新重新登录。", "OpenPageUtils_9", "bos-portal-plugin"));
		} else { //运行前端代码
			Map<String,Object> arg = new HashMap<>(2);
			arg.put("pageId", view.getPageId());
			arg.put("actions", acts);
			IClientViewProxy clientProxy = view.getService(IClientViewProxy.class);
			clientProxy.addAction("sendDynamicFormAction", arg);
		} 
	}

}
