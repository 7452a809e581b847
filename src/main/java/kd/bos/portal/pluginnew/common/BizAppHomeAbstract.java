/*
 * Builds the page-help panel for a form plugin. knowledgeSearch runs a remote knowledge search and
 * a special-entity lookup as two tasks on a shared thread pool. For Chinese languages it puts
 * custom help pages from custom_help_page_list ahead of the remote results, then hands the merged
 * map and an entity URL to the subclass's showHotQuestion. doCustomHelpClick opens a custom help
 * page and adds one to its page-view count. getPageHelpCustomMenu gathers menus from
 * IPageHelpCustomMenuService plugins, keeps at most five, caches their keys and sends them to the
 * client; pageHelpCustomMenuClick acts only on a key in that cache, so it depends on that earlier
 * call on the same page.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.IPageHelpCustomMenuService;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.PageHelpCustomMenu;
import kd.bos.portal.service.enums.PageHelpMenuEnum;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.sysint.servicehelper.KnowledgeServiceHelper;
import kd.bos.sysint.servicehelper.constant.LocationConst;
import kd.bos.sysint.servicehelper.dto.KnowledgeSearchParams;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 该类作为bizapphomme中knowledgeSearch方法的模板类，抽象方法showHotQuestion，供子类实现具体显示
 */
@SdkPublic
public abstract class BizAppHomeAbstract extends AbstractFormPlugin {
	protected static Log logger = LogFactory.getLog(BizAppHomeAbstract.class);
	/**
	 * Static pool shared by every instance; each knowledgeSearch call submits two tasks to it.
	 */
	protected static ThreadPool threadPool = ThreadPools.newCachedThreadPool("helpinfo");

	private static final String TYPE_NAME = "typeName";
	private static final String  BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	private static final String TITLE = "title";
	private static final String CCS_ATLAS_URL = "https://forum.example/knowledge/atlas?productLineId=2";
	private static final String COSMIC_ATLAS_URL = "https://devcenter.example/knowledge/atlas?productLineId=29";
	/**
	 * data is the merged map with list, errcode, description and optionally moreUrl, or a fallback
	 * map, or null when both search and fallback fail; messageUrl may be null.
	 */
	protected abstract void showHotQuestion(Object data, String messageUrl);
	
	/**
	 * Used as the bizentity search and filter value; a null id becomes the empty string.
	 */
	protected abstract String getBillFormId();
	
	/**
	 * When this returns null, module and domain stay empty, so the custom help query is skipped if
	 * the form id is also blank.
	 */
	protected abstract IFormView getCurrentView();

	/**
	 * 获取单据帮助信息
	 */
	protected void knowledgeSearch() {
		String billFormId = getBillFormId();
		Object result = null;
		
		String entityUrl = null;

		String module = "";
		String domain = "";
		String type = "";
		IFormView view = getCurrentView();
		if (view != null) {
			module = view.getFormShowParameter().getAppId();
			AppInfo appInfo = AppMetadataCache.getAppInfo(module);
			domain = appInfo == null ? "" : appInfo.getCloudNum();
		}
		String bizentity = billFormId == null ? "" : billFormId;
		String label = "";
		String restrictIn = "domain,module,bizentity";
		String authcode = "";
		String searchScope = "knowledge";
		int page = 1;
		int pageSize = 50;
		
		Lang lang = RequestContext.get().getLang();
		// Custom help is only queried for simplified or traditional Chinese; for other languages
		// customHelp stays an empty map and contributes nothing.
		boolean langFlag = lang == Lang.zh_CN || lang == Lang.zh_TW;
		Map<String, Object> customHelp = new HashMap<>();
		if (langFlag) {
			customHelp = getCustomHelp(module, bizentity);
		}
		
		KnowledgeSearchParams searchParams = new KnowledgeSearchParams(type, domain, module, bizentity, label, restrictIn, "", authcode, page, pageSize, true, searchScope);
		searchParams.setLocation(LocationConst.PAGE_HELP.code());
		// The special lookup starts in parallel but is only awaited below when the view is not a
		// home page tab.
		Future<String> future = threadPool.submit(()-> getKnowledgeSpecial(searchParams));

		Future<String> searchFuture = threadPool.submit(()-> KnowledgeServiceHelper.knowledgeSearch(searchParams));
		String knowledgeSource = null;
		try {
			// Waits at most 3000 ms; a timeout, a failed search or any parse error in the
			// following steps jumps to the catch block.
			knowledgeSource = searchFuture.get(3000L, TimeUnit.MILLISECONDS );
			
			JSONObject jason = (JSONObject) JSON.parse(knowledgeSource);

			// Both totalPages and moreUrl must be present, otherwise get returns null and toString
			// throws, which sends control to the fallback.
			int totalPages = Integer.parseInt(jason.get("totalPages").toString());
			String moreUrl = jason.get("moreUrl").toString();

			// totalPages only sets the initial capacity; just the first page of results is added
			// and parsed.
			List<String> sources = new ArrayList<>(totalPages);
			sources.add(knowledgeSource);

			// The returned list holds the custom entries first, followed by the remote entries.
			Map<String, Object> parseResult = parse(sources, customHelp);
			if(!"".equals(moreUrl)) {
				int produceId = KnowledgeServiceHelper.getProductId();
				Map<String, Object> params = new HashMap<>();
				params.put("productId", produceId);
				params.put("domain", searchParams.getDomain());
				params.put("module", searchParams.getModule());
				String destUrl = getUrlParamsByMap(params);
				// Example: with productId 7, domain "d" and module "m", the appended query is
				// "productId=7&domain=d&module=m" in HashMap iteration order, joined to moreUrl by
				// the separator that getHttpParamCollectFlag picks for it.
				parseResult.put("moreUrl", moreUrl + RevProxyUtil.getHttpParamCollectFlag(moreUrl) + destUrl);
			}
			result = parseResult;
		} catch (Exception e) {
			logger.info("getHelpInfo error", e);
			// customHelp has a list key whenever it was actually queried, even an empty one, so
			// custom help wins the fallback; otherwise the raw response is parsed, and result
			// stays null if that throws.
			if (customHelp.get("list") != null) {
				result = customHelp;
			} else {
				try {
					result = JSON.parseObject(knowledgeSource, Map.class);
				} catch (Exception ex) {
					logger.info("getHelpInfo parse error", ex);
				}
			}
		}
		// On the listed home page tabs a license-based URL is used instead, and the special
		// lookup's result is never read.
		if (isHomepage()) {
			entityUrl = getEntityUrl();
		} else {
			try {
				entityUrl = future.get();
			} catch (Exception e) {
				logger.info("getKnowledgeSpecial error", e);
			}
		}

		// 展示热点问题
		showHotQuestion(result, entityUrl);

	}
	
	
	/**
	 * Returns an immutable empty map when both keys are blank, so the caller must not write to it.
	 */
	private Map<String, Object> getCustomHelp(String module, String bizentity) {
		if(StringUtils.isBlank(module) && StringUtils.isBlank(bizentity)) {
			return Collections.emptyMap();
		}
		QFilter qFilter = buildQFilter(module, bizentity);
		return queryHelpData(qFilter);
	}
	
	
	
	/**
	 * Combines two active-only branches: pages of the app with no business object, OR pages bound
	 * to bizentity or, if that is empty, to the app's home form number. Example: module "m" and
	 * bizentity "" select active pages of app m with blank busobject, or active pages whose
	 * busobject is m's home number.
	 */
	private QFilter buildQFilter(String module, String bizentity) {
		QFilter qFilter = new QFilter("onstatus", "=", "A");
		if (kd.bos.util.StringUtils.isNotEmpty(module)) {
			String appNum = getAppNumber(module);
			// The application field is compared with the id returned by getAppNumber, not with the
			// module code itself.
			qFilter.and(
					new QFilter("application", "=", appNum)
							.and(new QFilter("busobject", "is null", null).or("busobject", "=", " ")));
		}
		
		QFilter qFilter1 = new QFilter("onstatus", "=", "A");
		if (kd.bos.util.StringUtils.isNotEmpty(bizentity)) {
			qFilter1.and("busobject", "=", bizentity);
		}else {
			String homeNum = AppMetadataCache.getAppInfo(module).getHomeNum();
			qFilter1.and("busobject", "=", homeNum);
		}
		
		// Without a module only the business-object branch applies.
		return kd.bos.util.StringUtils.isNotEmpty(module) ? qFilter.or(qFilter1) : qFilter1;
	}
	/**
	 * 根据应用编码查询应用ID
	 *
	 * @return 应用ID
	 */
	private String getAppNumber(String module) {
		// Looks up the app by its number and returns its id, or null when no row matches.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_devp_bizapplist", "id",
				new QFilter[] { new QFilter("number", "=", module) });
		return ObjectUtils.isEmpty(dynamicObject) ? null : dynamicObject.getString("id");
	}

	/**
	 * Returns at most 50 rows, ordered by weight and then by page views, both descending.
	 */
	private Map<String, Object> queryHelpData(QFilter qFilter) {
		// 查询自定义帮助页面
		DynamicObjectCollection helpPageList = QueryServiceHelper.query("custom_help_page_list",
				"id,number,mulititle,helptype,linktype,urllink,label,weight,pageview",
				new QFilter[] { qFilter }, "weight desc,pageview desc", 50);

		// 解析数据
		Map<String, Object> data = parseCustomData(helpPageList);
		return data;
	}

	/**
	 * An exception stops the loop but keeps the entries already built; errcode is "0" when at
	 * least one entry exists and "1" otherwise.
	 */
	private Map<String, Object> parseCustomData(DynamicObjectCollection helpPageList) {
		Map<String, Object> response = new HashMap<>(16);
		List<Map<String, Object>> contentList = new ArrayList<>();
		try {
			for (DynamicObject dynamicObject : helpPageList) {
				Map<String, Object> content = new HashMap<>(8);
				String url = getUrlFromData(dynamicObject);
				// helptype codes outside 0 to 2 give a null type, and getTypeName then adds no
				// typeName.
				content.put("type", getHelpType(dynamicObject.getString("helptype")));
				getTypeName(getHelpType(dynamicObject.getString("helptype")), content);
				content.put(TITLE, dynamicObject.getString("mulititle"));
				content.put("url", url);
				content.put("isCustom", true);
				content.put("number", dynamicObject.getString("number"));
				// Label codes other than 0 to 2 are stored as a null customLable.
				if (null != dynamicObject.getString("label")) {
					content.put("customLable", getCustomLable(dynamicObject.getString("label")));
				}
				contentList.add(content);
			}
		} catch (Exception e) {
			logger.info("parseCustomData", e);
		}

		response.put("list", contentList);
		if (contentList.size() > 0) {
			response.put("errcode", "0");
		} else {
			response.put("errcode", "1");
		}
		response.put("description", "");
		return response;
	}

	private String getHelpType(String helpType) {
		String value = null;
		switch (helpType == null ? "" : helpType) {
		case "0":
			value = "Question";
			break;
		case "1":
			value = "Article";
			break;
		case "2":
			value = "Course";
			break;
		default:
		}
		return value;
	}

	private String getCustomLable(String label) {
		String customLable = null;
		// The caller's null check matters, because switching on a null string throws.
		switch (label) {
		case "0":
			customLable = "MUST";
			break;
		case "1":
			customLable = "NEW";
			break;
		case "2":
			customLable = "HOT";
			break;
		default:
		}
		return customLable;
	}

	/**
	 * Every custom entry links to the internal custom_help_page form keyed by the record id; the
	 * stored urllink is only used when the entry is clicked.
	 */
	private String getUrlFromData(DynamicObject dynamicObject) {
		String contextUrl = UrlService.getDomainContextUrl();
		String url = RevProxyUtil.addSlash(contextUrl) + "index.html?formId=custom_help_page&key="
				+ dynamicObject.getLong("id");
		return url;
	}
	
	protected void doCustomHelpClick(String number) {
		if(StringUtils.isBlank(number)) {
			return ;
		}
		// Nothing happens when the number is blank or no record has it.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("custom_help_page_list", "id,number,pageview,linktype,onstatus,urllink", 
				new QFilter[] {new QFilter("number", "=", number)});
		if (dynamicObject == null) {
			return;
		}
		//控制打开链接的方式
		openPageUrl(dynamicObject);
		//增加pv
		addPageView(dynamicObject);
	}
	
	/**
	 * @param dynamicObject
	 */
	private void openPageUrl(DynamicObject dynamicObject) {
		String urlFromData = getUrlFromData(dynamicObject);
		// Inactive records (onstatus not "A") and active records with a linktype other than "1"
		// open the internal page; active records with linktype "1" open the stored urllink.
		if(!"A".equals(dynamicObject.getString("onstatus"))){
			getView().openUrl(urlFromData);
		}else if("1".equals(dynamicObject.getString("linktype"))) {
			getView().openUrl(dynamicObject.getString("urllink"));
		}else {
			getView().openUrl(urlFromData);
		}
	}
	
	/**
	 * @param dynamicObject
	 */
	private void addPageView(DynamicObject dynamicObject) {
		// Adds one to the loaded count and saves the whole loaded object back through update.
		long pageview = dynamicObject.getLong("pageview");
		pageview++;
		dynamicObject.set("pageview", pageview);
		SaveServiceHelper.update(new DynamicObject[] {dynamicObject});
	}

	private String getEntityUrl() {
		String entityUrl = null;
		ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
		// Mode 3 chooses by version count (fewer than 2 gives COSMIC_ATLAS_URL, otherwise
		// CCS_ATLAS_URL), modes 2 and 4 get a fixed URL, and any other mode returns null.
		int modelType = licenseService.getModeType();

		if (modelType == 3) {
			int count = VersionService.getVersionCount();
			if (count < 2) {
				entityUrl = COSMIC_ATLAS_URL;
			} else {
				entityUrl = CCS_ATLAS_URL;
			}
		} else if (modelType == 2 || modelType == 4) {
			entityUrl = "https://service.example/knowledge/atlas?productId=93&productLineId=1";
		}
		return entityUrl;
	}

	/**
	 * True only for the home_page form whose tabap control is on one of the three named tabs.
	 */
	private boolean isHomepage() {
		String formId = getView().getFormShowParameter().getFormId();
		if ("home_page".equals(formId)) {
			Tab appTab = getView().getControl("tabap");
			if (appTab != null) {
				String currentTab = appTab.getCurrentTab();
				return "tabpageap".equals(currentTab) || "yzjportal".equals(currentTab)
						|| "gpt_home_page".equals(currentTab);
			}
			return false;
		} else {
			return false;
		}

	}

	/**
	 * Each source is parsed on its own; a malformed source or item is logged and the rest of that
	 * source is skipped, but entries added before it stay.
	 */
	private Map<String, Object> parse(List<String> sources, Map<String, Object> customHelp) {
		Map<String, Object> response = new HashMap<>();
		List<Map<String, Object>> contentList = new ArrayList<>();

		if (customHelp != null && customHelp.get("list") != null) {
			contentList.addAll((Collection<? extends Map<String, Object>>) customHelp.get("list"));
		}

		for (String source : sources) {
			try {
				JSONObject jason = (JSONObject) JSON.parse(source);
				JSONArray contentJason = (JSONArray) jason.get("content");

				for (Object eachContent : contentJason.toArray()) {
					JSONObject eachContentJason = (JSONObject) eachContent;
					String title = (String) eachContentJason.get(TITLE);
					String url = (String) eachContentJason.get("entityUrl");
					// Each item needs entity-type, since toString on a missing value throws.
					String entityType = eachContentJason.get("entity-type").toString();

					Map<String, Object> content = new HashMap<>();

					content.put("type", entityType);
					
					getTypeName(entityType,content);
					
					content.put(TITLE, title);
					content.put("url", url);

					contentList.add(content);
				}
			} catch (Exception e) {
				logger.info("parse", e);
			}
		}

		response.put("list", contentList);
		if (contentList.size() > 0) {
			response.put("errcode", "0");
		} else {
			response.put("errcode", "1");
		}
		response.put("description", "");
		return response;

	}

	/**
	 * LearningCourse is normalised to the type Course; an unknown or null type leaves the map
	 * without a typeName.
	 */
	private void getTypeName(String entityType,Map<String, Object> content) {
		switch (entityType == null ? "" : entityType) {
		case "Question":
			content.put(TYPE_NAME,ResManager.loadKDString("问答","BizAppHomePlugin_11", 
					BOS_PORTAL_PLUGIN, new Object[0]));
			break;
		case "Article":
			content.put(TYPE_NAME,ResManager.loadKDString("知识","BizAppHomePlugin_12", 
					BOS_PORTAL_PLUGIN, new Object[0]));
			break;
		case "Course":
		case "LearningCourse":
			content.put("type", "Course");
			content.put(TYPE_NAME,ResManager.loadKDString("课程","BizAppHomePlugin_13", 
					BOS_PORTAL_PLUGIN, new Object[0]));
			break;
		default:
		}
	}

	/**
	 * Joins entries as key=value separated by "&" without URL-encoding; for example {a=1, b=2}
	 * gives "a=1&b=2", and an empty or null map gives "".
	 */
	private String getUrlParamsByMap(Map<String, Object> map) {
		if (map == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			sb.append(entry.getKey()).append("=").append(entry.getValue());
			sb.append("&");
		}
		String s = sb.toString();
		if (s.endsWith("&")) {
			s = kd.bos.dataentity.utils.StringUtils.substringBeforeLast(s, "&");
		}
		return s;
	}
	/**
	 * Returns the entityUrl of the first content item when errorCode is 0; an error code, an empty
	 * list or a parse failure gives null.
	 */
	protected String getKnowledgeSpecial(KnowledgeSearchParams searchParams){
		String response = KnowledgeServiceHelper.getKnowledgeSpecial(searchParams);
		String entityUrl = null;
		try {
			JSONObject jason = (JSONObject) JSON.parse(response);
			int errorCode = Integer.parseInt(jason.get("errorCode").toString());
			if (errorCode == 0) {
				JSONObject data = (JSONObject) jason.get("data");
				JSONArray content = (JSONArray) data.get("content");
				if (content.size() > 0) {
					JSONObject result = (JSONObject) content.get(0);
					entityUrl = result.get("entityUrl").toString();
				}
			}
		} catch (Exception e) {
			logger.info("BizAppHomePlugin--getKnowledgeSpecial error", e);
		}
		return entityUrl;
	}
	/** 获取实现接口为：IPageHelpCustomMenuService所有实现的自定义菜单并发送到前端
	 * @param key
	 */
	protected void getPageHelpCustomMenu(String key) {
		List<IPageHelpCustomMenuService> pageHelpCustomMenuServices = getPageHelpCustomMenuService();
		if(pageHelpCustomMenuServices == null || pageHelpCustomMenuServices.isEmpty()) {
			return;
		}
		List<PageHelpCustomMenu> pageHelpCustomMenus = new ArrayList<>();
		pageHelpCustomMenuServices.forEach(service ->{
			List<PageHelpCustomMenu> datas = null;
			try {
				datas = service.getPageHelpCustomMenus();
			} catch (Exception e) {
				logger.info("getPageHelpCustomMenus error", e);
			}
			// The size check runs before addAll, so one service can push the list past five.
			// Example: services returning 4 and then 3 menus give 7 (4 was still at most 5), so a
			// third service is skipped and the list is trimmed to five below.
			if(datas != null && pageHelpCustomMenus.size() <= 5) {
				pageHelpCustomMenus.addAll(datas);
			}
			
		});
		if(pageHelpCustomMenus.isEmpty()) {
			return;
		}
		//不可以多于5个
		List<PageHelpCustomMenu> customMenusResult = new ArrayList<>(pageHelpCustomMenus.subList(0, Math.min(pageHelpCustomMenus.size(), 5)));
		List<String> customMenuKeys = customMenusResult.stream().map(PageHelpCustomMenu::getKey).collect(Collectors.toList());
		// These cached keys are the only ones pageHelpCustomMenuClick accepts.
		getPageCache().put("customMenuKeys", SerializationUtils.toJsonString(customMenuKeys));
		IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		Map<String,Object> map = new HashMap<>();
		map.put("data", customMenusResult); 
		map.put("key", key);
		Set<String> hiddenItem = new HashSet<>();
		//统一所有隐藏选项
		pageHelpCustomMenuServices.forEach(plugin ->{
			Set<PageHelpMenuEnum> datas = plugin.getHiddenItem();
			if(datas != null) {
				datas.forEach(data ->{
					hiddenItem.add(data.getNumber());
				});
			}
		});
		map.put("hiddenitem", hiddenItem); 
		proxy.addAction("pageHelpCustomMenus", map);
	}

	/**
	 * Returns null when plugin lookup fails; callers treat null and an empty list the same way.
	 */
	private List<IPageHelpCustomMenuService> getPageHelpCustomMenuService() {
		List<IPageHelpCustomMenuService> plugins = null;
		try {
			PluginProxy<IPageHelpCustomMenuService> pluginProxy =   PluginProxy.create(null,IPageHelpCustomMenuService.class,
					"BOS_SVC_PORTAL_PAGEHELP_CUSTOMMENU", null);
			plugins = pluginProxy.getPlugins();
		} catch (Exception e) {
			logger.info("getPageHelpCustomMenuService error", e);
		}
		return plugins;
	}
	protected void pageHelpCustomMenuClick(String key) {
		String customMenuKeyStr = getPageCache().get("customMenuKeys");
		if(customMenuKeyStr == null) {
			return;
		}
		// The cached JSON is read back as a plain List; a key that was not offered gets no
		// response.
		List<String> customMenuKeys = SerializationUtils.fromJsonString(customMenuKeyStr, List.class);
		if(!customMenuKeys.contains(key)) {
			return;
		}
		List<IPageHelpCustomMenuService> pageHelpCustomMenuServices = getPageHelpCustomMenuService();
		if(pageHelpCustomMenuServices == null || pageHelpCustomMenuServices.isEmpty()) {
			return;
		}
		// The click goes to every registered service, not only the one that supplied the key, and
		// a failure in one service does not stop the others.
		pageHelpCustomMenuServices.forEach(service ->{
			try {
				service.click(key, getView());
			} catch (Exception e) {
				logger.info("click error", e);
			}
		});
	}



}
