/*
 * Opens a portal page for an AI command, choosing the path from whichever request parameter is
 * present: a menu id, a UI name, a form id with or without a primary key, or an app id. execute
 * checks these in a fixed priority order and hands off to one open method. Each method resolves
 * app, menu or form information through the portal utilities, then opens the app tab, menu or bill
 * on the target view, and reloads data for a page that is already open. Open pages are found by a
 * key made of a menu or form id joined to the target view's page id. Most failures appear as tip
 * or error notifications on the target view; a missing app info throws instead.
 */
package kd.bos.portal.ai;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppElement;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.aicommand.DefaultAICommand;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.OperatePageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 打开中枢菜单的命令
 */
public class OpenMenuAICommand extends DefaultAICommand {

	private static final Log log = LogFactory.getLog(OpenMenuAICommand.class);
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	private static final String BOSFORMMETA = "bos_formmeta";
	/**
	 * Fields read from the form metadata entity when a home page is loaded; only number is used
	 * afterwards.
	 */
	private static final String SELECTKEYS = "number, inheritpath";
	private static final String KEYNUMBER = "number";
	private static final String APPNAME = "appname";
	private static final String APPMAINNUMBER = "appmainnumber";
	private static final String BIZAPPID = "bizappid";

	/**
	 * 拿到menu的pageid
	 *
	 * @param targetView
	 * @param menuId
	 * @return
	 */
	protected String findMenuPageId(IFormView targetView, String menuId) {
		// The key is a plain concatenation: menu "m1" on page "p9" gives "m1p9". Every lookup of
		// an open menu or bill page in this class builds its key the same way.
		String menuPageId = menuId + targetView.getPageId();
		return menuPageId;
	}

	/**
	 * Returns the child view of targetView stored under the key derived by findMenuPageId.
	 */
	protected IFormView getMenuView(IFormView targetView, String menuId) {
		String menuPageId = findMenuPageId(targetView, menuId);
		return targetView.getView(menuPageId);
	}

	private String getNoappsetMsg() {
		return ResManager.loadKDString("未配置应用首页，请配置后重试。", "OpenMenuAICommand_0", BOS_PORTAL_PLUGIN);
	}

	private String getNoexistMsg() {
		return ResManager.loadKDString("应用首页页面不存在。", "OpenMenuAICommand_1", BOS_PORTAL_PLUGIN);
	}

	private String getParamserrMsg() {
		return ResManager.loadKDString("传入参数错误，无法找到对应页面。", "OpenMenuAICommand_2", BOS_PORTAL_PLUGIN);
	}


	/**
	 * The order of the checks sets the priority. menuId beats all other parameters, so a request
	 * with both menuId and formId opens the menu. formId with pkId is tested before formId alone.
	 * bizappId is used only when none of the others is present, though openMenuByMenuId also reads
	 * it. When nothing matches, the parameters are only logged as JSON.
	 */
	@Override
	protected void execute() {
		// menuId不为空则直接打开menu
		if (params.getParameter("menuId") != null) {
			String menuId = (String) params.getParameter("menuId");
			openMenuByMenuId(menuId);
		}
		//uiname
		else if (params.getParameter("uiname") != null) {
			String uiName = (String) params.getParameter("uiname");
			openMenuByUIName(uiName);
		}
		//formId存在，pkId存在 则打开单据
		else if (params.getParameter("formId") != null && params.getParameter("pkId") != null) {
			String formId = (String) params.getParameter("formId");
			Object pkId = params.getParameter("pkId");
			openBill(formId, pkId);
		}
		// formId存在，pkId不存在，打开单据列表
		else if (params.getParameter("formId") != null) {
			String formId = (String) params.getParameter("formId");
			openMenuByFormId(formId);
		}
		//如果bizappId已传入，则打开应用首页，无需处理menuId、formId
		else if (params.getParameter("bizappId") != null) {
			String appId = (String) params.getParameter("bizappId");
			openApp(appId);
		} else {
			log.error("参数：无法匹配打开行为--" + SerializationUtils.toJsonString(getParams()));
		}
	}

	/**
	 * 打开应用首页
	 *
	 * @param appId
	 */
	protected void openApp(String appId) {
		// The app id is turned into an app number and then into the cached app info. A null info
		// throws KDException rather than showing a notification.
		String appNumber = AppMetadataCache.getAppNumberById(appId);
		AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
		if (appInfo == null) {
			throw new KDException(String.format(ResManager.loadKDString("appId: %s，对应appInfo为空",
					"OpenMenuAICommand_3", BOS_PORTAL_PLUGIN), appId));
		}
		String mainPageId = appInfo.getHomeId();
		String name = appInfo.getName().getLocaleValue();
		// A null or blank home id means no app home page is configured, and a 3-second tip is
		// shown.
		if (mainPageId == null || mainPageId.trim().length() == 0) {
			targetView.showTipNotification(getNoappsetMsg(), 3000);
			return;
		}
		// The home page's form metadata is loaded only to read its number. A missing record gives
		// its own tip.
		DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(mainPageId, BOSFORMMETA, SELECTKEYS);
		if (pageObject == null) {
			targetView.showTipNotification(getNoexistMsg(), 3000);
			return;
		}
		String mainPageNumber = pageObject.getString(KEYNUMBER);
		// The view, app name and home page number are written into the command's own parameter
		// map, which openAppTab then receives.
		Map<String, Object> para = params.getPara();
		para.put("view", targetView);
		para.put(APPNAME, name);
		para.put(APPMAINNUMBER, mainPageNumber);
		OpenPageUtils.openAppTab(appId, null, params.getPara(), targetView);
	}

	/**
	 * 根据传入的单据id打开单据
	 *
	 * @param formId 单据id
	 * @param pkId   pkid
	 */
	private void openBill(String formId, Object pkId) {
		// The false flag is passed through as given. An empty result ends in an error
		// notification.
		List<Map<String, Object>> formInfos = null;
		formInfos = OperatePageUtils.getFormInfoByFormId(formId, false);
		if (!formInfos.isEmpty()) {
			// Each entry is handled on its own: first its app tab is opened, then the bill is
			// opened or reloaded. A missing home page returns from the whole method and skips any
			// later entries.
			for (int i = 0; i < formInfos.size(); i++) {
				Map<String, Object> formInfo = formInfos.get(i);
				String appId = (String) formInfo.get(BIZAPPID);
				Map<String, Object> tmpParams = new HashMap<>();
				// A copy of the command parameters, so the view, app name and pkId added for one
				// entry never reach params itself.
				tmpParams.putAll(params.getPara());
				tmpParams.put("view", targetView);
				AppMetadata appMetadata = BizAppServiceHelp.getAppMetaByID(appId);
				AppElement appElement = appMetadata.getAppElement();
				String mainPageId = appElement.getMainFormID();
				if (mainPageId == null || mainPageId.trim().length() == 0) {
					targetView.showTipNotification(getNoappsetMsg(), 3000);
					return;
				}
				DynamicObject pageObject =
						BusinessDataServiceHelper.loadSingleFromCache(mainPageId, BOSFORMMETA, SELECTKEYS);
				if (pageObject == null) {
					targetView.showTipNotification(getNoexistMsg(), 3000);
					return;
				}
				String mainPageNumber = pageObject.getString(KEYNUMBER);
				tmpParams.put(APPNAME, appMetadata.getName().getLocaleValue());
				tmpParams.put(APPMAINNUMBER, mainPageNumber);
				tmpParams.put("pkId", pkId.toString());
				// 打开所在的应用
				OpenPageUtils.openAppTab(appId, null, tmpParams, targetView);
				// 然后再打开单据
				tmpParams.remove("view");
				// A bill page that is already open is found by its form id and reloaded with the
				// original params. Otherwise openBill opens it using the copy, which no longer
				// holds the view.
				IFormView formIdPage = targetView.getView(findMenuPageId(targetView, formId));
				if (formIdPage != null) {
					OperatePageUtils.reloadData(targetView, formIdPage, params);
				} else {
					OperatePageUtils.openBill(appId, formId, tmpParams, targetView);
				}
			}
		} else {
			targetView.showErrorNotification(getParamserrMsg());
		}
	}

	/**
	 * 根据传入的menuId打开对应菜单
	 *
	 * @param menuId 菜单id
	 */
	private void openMenuByMenuId(String menuId) {
		// Both menuId and bizappId must be non-blank, otherwise an error is shown and nothing
		// opens.
		String bizappId = (String) params.getParameter("bizappId");
		if (StringUtils.isBlank(menuId) || StringUtils.isBlank(bizappId)) {
			targetView.showErrorNotification(
					ResManager.loadKDString("AI命令“打开菜单”，获取不到menuId或bizAppId，无法打开对应菜单。",
							"OpenMenuAICommand_4", BOS_PORTAL_PLUGIN));
			return;
		}
		// The open page is looked up before openMenu runs, so the reload happens only for a menu
		// that was already open before this call.
		IFormView menuPage = targetView.getView(findMenuPageId(targetView, menuId));
		log.info(String.format("准备打开菜单-----menuId:%s  应用Id:%s  参数：%s", menuId, bizappId, params.toString()));
		OpenPageUtils.openMenu(targetView, menuId, bizappId, params.getPara());
		if (menuPage != null) {
			log.info(String.format("准备重新加载菜单-----menuId:%s  应用Id:%s  参数：%s", menuId, bizappId, params.toString()));
			OperatePageUtils.reloadData(targetView, menuPage, params);
		}
	}

	/**
	 * 根据传入的formId打开对应菜单
	 *
	 * @param formId 单据id
	 */
	private void openMenuByFormId(String formId) {
		// Uses the single-argument lookup, unlike openBill.
		List<Map<String, Object>> formInfos = null;
		formInfos = OperatePageUtils.getFormInfoByFormId(formId);
		if (!formInfos.isEmpty()) {
			for (int i = 0; i < formInfos.size(); i++) {
				Map<String, Object> formInfo = formInfos.get(i);
				String appId = (String) formInfo.get(BIZAPPID);
				String menuId = (String) formInfo.get("menuid");
				// An entry without a menu id falls back to the openBill sequence. It opens the app
				// tab and then opens or reloads the form, but with no pkId.
				if (StringUtils.isBlank(menuId)) {
					Map<String, Object> tmpParams = new HashMap<>();
					tmpParams.putAll(params.getPara());
					tmpParams.put("view", targetView);
					AppMetadata appMetadata = BizAppServiceHelp.getAppMetaByID(appId);
					AppElement appElement = appMetadata.getAppElement();
					String mainPageId = appElement.getMainFormID();
					if (mainPageId == null || mainPageId.trim().length() == 0) {
						targetView.showTipNotification(getNoappsetMsg(), 3000);
						return;
					}
					DynamicObject pageObject =
							BusinessDataServiceHelper.loadSingleFromCache(mainPageId, BOSFORMMETA, SELECTKEYS);
					if (pageObject == null) {
						targetView.showTipNotification(getNoexistMsg(), 3000);
						return;
					}
					String mainPageNumber = pageObject.getString(KEYNUMBER);
					tmpParams.put(APPNAME, appMetadata.getName().getLocaleValue());
					tmpParams.put(APPMAINNUMBER, mainPageNumber);
					// 打开所在的应用
					OpenPageUtils.openAppTab(appId, null, tmpParams, targetView);
					// 然后再打开单据
					tmpParams.remove("view");
					IFormView formIdPage = targetView.getView(findMenuPageId(targetView, formId));
					if (formIdPage != null) {
						OperatePageUtils.reloadData(targetView, formIdPage, params);
					} else {
						OperatePageUtils.openBill(appId, formId, tmpParams, targetView);
					}
				} else {
					// An entry with a menu id opens that menu. An already-open menu page is also
					// reloaded, and for one not yet open menuId is first stored in params.
					IFormView menuPage = targetView.getView(findMenuPageId(targetView, menuId));
					if (menuPage != null) {
						OpenPageUtils.openMenu(targetView, menuId, appId, params.getPara());
						// 然后再进行重新加载
						OperatePageUtils.reloadData(targetView, menuPage, params);
					} else {
						params.setParameter("menuId", menuId);
						OpenPageUtils.openMenu(targetView, menuId, appId, params.getPara());
					}
				}
			}
		} else {
			targetView.showErrorNotification(getParamserrMsg());
		}
	}

	/**
	 * 根据传入的uiname打开对应菜单
	 *
	 * @param uiName 表单名称
	 */
	private void openMenuByUIName(String uiName) {
		List<Map<String, Object>> formInfos = null;
		// The form is looked up by its name rather than its id.
		formInfos = OperatePageUtils.getFormInfoByName(uiName);
		if (!formInfos.isEmpty()) {
			for (int i = 0; i < formInfos.size(); i++) {
				Map<String, Object> formInfo = formInfos.get(i);
				String appId = (String) formInfo.get(BIZAPPID);
				String menuId = (String) formInfo.get("menuid");
				// Each entry without a menu id shows its own error and is skipped, so several such
				// entries give several notifications.
				if (StringUtils.isBlank(menuId)) {
					targetView.showErrorNotification(
							ResManager.loadKDString(" 该表单没有对应的菜单项", "OpenMenuAICommand_5", BOS_PORTAL_PLUGIN));
					continue;
				}
				IFormView menuPage = targetView.getView(findMenuPageId(targetView, menuId));
				if (menuPage != null) {
					OpenPageUtils.openMenu(targetView, menuId, appId, params.getPara());
					// 然后再进行重新加载
					OperatePageUtils.reloadData(targetView, menuPage, params);
				} else {
					params.setParameter("menuId", menuId);
					OpenPageUtils.openMenu(targetView, menuId, appId, params.getPara());
				}
			}
		} else {
			targetView.showErrorNotification(getParamserrMsg());
		}
	}

}
