/*
 * Gathers what is needed to open a portal page from an app number and an optional menu id: the app
 * metadata, a display name, the main portal view and the parameter map handed on to the page. The
 * constructor does all the work in a fixed order. The app name and main view must be set before
 * initParameter, and initMenuType reads the "formnumber" entry that initParameter writes. After
 * construction the results are exposed only through getters.
 */
package kd.bos.portal.service.bo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.portal.service.factory.MenuModeFactory;
import kd.bos.portal.util.PortalUsableFuncUtil;

import org.apache.commons.lang3.StringUtils;

public class OpenPageContext {

	/**
	 * 应用编码
	 */
	private String appNumber;
	/**
	 * 菜单id
	 */
	private String menuId;
	/**
	 * 参数
	 */
	private Map<String, Object> parameter;
	/**
	 * 主页
	 */
	private IFormView mainView;
	/**
	 * 当前页面
	 */
	private IFormView currentView;
	/**
	 * 应用名称
	 */
	private String appName;

	/**
	 * 应用信息
	 */
	private AppInfo appInfo;

	private AppMenuInfo appMenuInfo;

	private boolean isAppHome = false;

	private String formNumber;
	

	/**
	 * appNumber must name an app known to AppMetadataCache, because its info is used
	 * unconditionally. currentView must also be non-null.
	 */
	public OpenPageContext(String appNumber, String menuId, Map<String, Object> parameter, IFormView currentView, String customAppName){
	    this.appNumber = appNumber;
	    this.appInfo = AppMetadataCache.getAppInfo(appNumber);
	    this.menuId = menuId;
	    this.currentView = currentView;

	    // The display name is chosen in this order: the caller's custom name, then the portal's
	    // own name for the app, then the app's localized metadata name.
	    if(StringUtils.isBlank(customAppName)){
	    	customAppName =  getAppSelfName(currentView, appNumber);

	    }
	    this.appName =customAppName;
	    if(StringUtils.isBlank(appName)){
	    	this.appName = appInfo.getName().getLocaleValue();
	    }
	    // Throws KDException if no main view can be found, before any parameter is built.
	    this.mainView = getMainPageView(currentView);
		if (menuId != null) {
			this.appMenuInfo = AppMetadataCache.getAppMenuInfo(appNumber, menuId);
		}
	    this.initParameter(parameter);
		this.initMenuType();
	}
	
	private static String getAppSelfName(IFormView myappView,String appNum) {
		PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(myappView);
		return portalUtil.getAppSelfName(appNum);
	}
	
	private void initParameter(Map<String, Object> map) {
		String appName = this.appName;
		String appMainNumber = appInfo.getHomeNum();
		// A blank name falls back to the app number only for the parameter map; this.appName stays
		// unchanged.
		if (StringUtils.isBlank(appName)) {
			appName = appInfo.getNumber();
		}
		String cloudNum = appInfo.getCloudNum();
		String mainFormId = mainView.getFormShowParameter().getFormId();
		// 名称已以工作台结尾的不再拼接
		boolean result =  "home_page".equals(mainFormId) && !"DATA".equalsIgnoreCase(cloudNum) && !appName.endsWith(ResManager.loadKDString("工作台", "OpenPageContext_1", "bos-portal-plugin", new Object[0]));
		// 有平铺菜单的应用, appName需要 +工作台
		if (result && MenuModeFactory.tileMenuModeEnable()) {
			// Runs only on the home_page main form, outside the DATA cloud, when the name lacks
			// the localized suffix and tile menu mode is on. The localized pattern then places the
			// name before that suffix.
			appName = String.format(ResManager.loadKDString("%1$s工作台", "OpenPageContext_0", "bos-portal-plugin", new Object[0]), appName);
		}

		// A map supplied by the caller is modified in place and keeps its own "view" and
		// "appmainnumber". Those two keys are added only to a freshly created map.
		if (map == null) {
			map = new HashMap<>();
			map.put("view", currentView);
			map.put("appmainnumber", appMainNumber);
		}

		map.put("appname", appName);
		map.put("appImageUrl", appInfo.getImage());
		if(this.appMenuInfo != null) {
			map.put("formnumber", appMenuInfo.getFormId());
			// A permItem already supplied by the caller takes precedence over the menu's
			// permission.
			Object permItem = map.get("permItem");
			if(permItem == null){
				map.put("permItem", appMenuInfo.getPermission());
			}
		}
		this.parameter = map;
	}

	private void initMenuType() {
		// Holds a value only if initParameter resolved a menu; otherwise it is null.
		this.formNumber = (String) parameter.get("formnumber");
		String menuType = "page";
		if (StringUtils.isNotBlank(this.menuId) && this.appMenuInfo != null) {
			menuType = this.appMenuInfo.getMenuType();
		}
		String appMainNumber = this.appInfo.getHomeNum();
		// For page menus, a missing form falls back to the app home form, and either way of
		// reaching that form marks the context as app home. Other menu types leave isAppHome
		// false.
		if ("page".equals(menuType)) {
			if (StringUtils.isBlank(this.formNumber)) {
				this.formNumber = appMainNumber;
				isAppHome = true;
			} else if (this.formNumber.equals(appMainNumber)) {
				isAppHome = true;
			}
		}
	}

	private IFormView getMainPageView(IFormView view) {
		// If the view has no main view, the view registered under the root page id is used
		// instead.
		IFormView mainPageView = view.getMainView();
		if (mainPageView == null) {
			String rootPageId = view.getFormShowParameter().getRootPageId();
			mainPageView = view.getView(rootPageId);

			if (mainPageView == null) {
				throw new KDException(new ErrorCode("mainView is null", "mainView is null"));
			}
		}
		return mainPageView;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}


	public IFormView getMainView() {
		return mainView;
	}


	public IFormView getCurrentView() {
		return currentView;
	}



	public String getAppNumber() {
		return appNumber;
	}


	public String getMenuId() {
		return menuId;
	}


	public String getAppName() {
		return appName;
	}


	public Map<String, Object> getParameter() {
		return parameter;
	}


	public AppMenuInfo getAppMenuInfo() {
		return appMenuInfo;
	}


	public boolean isAppHome() {
		return isAppHome;
	}


	public String getFormNumber() {
		return formNumber;
	}
	
}
