/*
 * Queries a remote community knowledge service over HTTP GET and returns its raw JSON text, or a
 * small JSON object with errcode "1" and a description when searching is switched off, the call
 * throws or the reply is empty. Each request URL is a tenant-configurable base plus a product id
 * derived from the OEM flag and the license mode, and the user, language and location come from
 * the current RequestContext. A second path fetches recent articles labelled NewFeatures and
 * flattens each into one entry per app code found in its classification tree. updateAllAppFeatures
 * feeds those entries into PortalAppFeaturesCache, keeping the newest record per app. A third path
 * calls a separate special-category endpoint, sending client credential headers.
 */
package kd.bos.sysint.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.license.NextCloud;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.sysint.cache.PortalAppFeaturesCache;
import kd.bos.sysint.servicehelper.constant.LocationConst;
import kd.bos.sysint.servicehelper.dto.KnowledgeSearchParams;
import kd.bos.util.HttpClientUtils;

/**
 * 社区云内容搜索接口ServiceHelper
 */
public class KnowledgeServiceHelper {
    /**
     * Key shared by the feature entries built in putXmlDataIntoMap and the cached maps written by
     * updateAllAppFeatures.
     */
    private static final String ID = "id";
    /**
     * Used for request URLs, parameters, cache writes and caught exceptions, all at info level.
     */
    private static Log logger = LogFactory.getLog(KnowledgeServiceHelper.class);
    /**
     * Resource project name passed to ResManager.loadKDString for the localized error
     * descriptions.
     */
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * Error replies built here always carry the string "1" under this key, so callers can tell
     * them apart from a service reply.
     */
    private static final String ERRCODE = "errcode";
    private static final String DESCRIPTION = "description";

    //知识库搜索链接系统参数key
    private static final String KNOWLEDGE_URL_KEY = "knowledage.search.url";
    //特殊分类知识库搜索链接系统参数key
    private static final String KNOWLEDGE_SPECIAL_URL_KEY = "knowledagespecail.search.url";

    //领域编号
    private static final String DOMAIN = "domain";

    //问题分类
    private static final String MODULE = "module";

    //业务实体
    private static final String BIZENTITY = "bizentity";

    //开发人员id
    private static final String LABEL = "label";

    //限制种类
    private static final String RESTRICTIN = "restrictIn";

    //权限值
    private static final String AUTHCODE = "authcode";

    /**
     * Sent as the page size in knowledgeSearch; getAllAppFeatures writes the same query name
     * straight into its URL string instead.
     */
    private static final String PAGESIZE = "pageSize";

    /**
     * Added to the search parameters only when the caller's allowHtml flag is true; otherwise the
     * key is left out entirely.
     */
    private static final String ALLOWHTML = "allowHtml";


    //标准版
    private static final int STANDARD_PRODUCT= 68;
    /**
     * Used for license mode 0x02 or 0x04 in getProductId; 0x01 maps to the value above and any
     * other mode to the value below.
     */
    private static final int GALAXY_PRODUCT= 93;
    private static final int CONSTELLATION_PRODUCT= 3;
    //知识库API

    private static final String KNOWLEDGE_API_URL= "https://knowledge.example/";

    //更新时间
    private static final String UPDATE_TIME = "updateTime";

    //标题
    private static final String TITLE = "title";

    //跳转链接
    private static final String URL = "url";

    /**
     * Keys of the list entries produced by putXmlDataIntoMap: each entry holds an app code plus a
     * contents list with one article map.
     */
    private static final String APPNUMBER = "appNumber";

    private static final String CONTENTS = "contents";

    private static final String ENTITYURL = "entityUrl";

    /**
     * Keys read from the remote JSON: for Question items they sit inside the nested answer object,
     * for other items at the top level.
     */
    private static final String  CLASSIFIES= "classifies";

    private static final String  KNOWLEDGEUPDATEDAT= "knowledgeUpdatedAt";

    //特殊分类知识库链接
    private static final String KNOWLEDGE_SPECIAL_URL= "https://api.knowledge.example/knowledgeapi/";

    /**
     * 社区知识库地址动态获取，用于自动化验证。
     *
     * @return
     */
    private static String getKnowledgeUrl() {
        // A tenant-level system property overrides the default; only a null result falls back. The
        // value must end with a slash, because callers append "product/..." directly.
        String url = SystemPropertyUtils.getProptyByTenant(KNOWLEDGE_URL_KEY, RequestContext.get().getTenantId());
        if (url==null) {
            url = KNOWLEDGE_API_URL;
        }
        return url;
    }

    /**
     * 社区知识库特殊分类地址获取
     * @return
     */
    private static String getKnowledgeSpecialUrl() {
        // Same override rule as getKnowledgeUrl, for the special-category base; callers append
        // "product/knowledge/specials" without a separator.
        String url = SystemPropertyUtils.getProptyByTenant(KNOWLEDGE_SPECIAL_URL_KEY, RequestContext.get().getTenantId());
        if (url==null) {
            url= KNOWLEDGE_SPECIAL_URL;
        }
        return url;
    }

    /**
     * 搜索云社区知识库
     * @param type 内容类型，可具体指定为documents和videos，以及Question
     * @param domain 领域编号
     * @param module 问题分类
     * @param bizentity 业务实体
     * @param label 开发人员id
     * @param restrictIn 限制种类
     * @param content 搜索的内容关键字（模糊查询）
     * @param authcode 权限值
     * @param page
     * @param pageSize
     * @param allowHtml 默认是false，标识内容是否将内置的html字段转为实体返回
     * @return
     */
    public static String knowledgeSearch(
            String type, String domain, String module, String bizentity, String label,
            String restrictIn, String content, String authcode,
            int page, int pageSize, Boolean allowHtml,String searchScope) {
        // Packs the positional arguments into a KnowledgeSearchParams and delegates, so both
        // overloads share one request path; location is not among these arguments, so this
        // overload sends it as an empty string.
        KnowledgeSearchParams searchParams = new KnowledgeSearchParams();
        searchParams.setType(type);
        searchParams.setDomain(domain);
        searchParams.setModule(module);
        searchParams.setBizentity(bizentity);
        searchParams.setLabel(label);
        searchParams.setRestrictIn(restrictIn);
        searchParams.setContent(content);
        searchParams.setAuthcode(authcode);
        searchParams.setPage(page);
        searchParams.setPageSize(pageSize);
        searchParams.setAllowHtml(allowHtml);
        searchParams.setSearchScope(searchScope);
        return knowledgeSearch(searchParams);
    }
    //以参数对象为入参的搜索方法
    public static String knowledgeSearch(KnowledgeSearchParams searchParams) {
        //是否开启“搜索云社区知识”
        Object isSearch = BaseAppParameterServiceHelper.getParameterFromCache("knowledge_search");
        // A missing parameter (null) lets the search run; any stored value other than "true" (case
        // ignored) blocks it, e.g. "false" or "1" both return the error object.
        if(isSearch != null && !Boolean.parseBoolean(isSearch.toString())) {
            Map<String, Object> errResponse = new HashMap<>();
            errResponse.put(ERRCODE, "1");
            errResponse.put(DESCRIPTION, ResManager.loadKDString("未开启“搜索云社区知识”，请联系管理员在系统参数中开启。", "KnowledgeServiceHelper_0", BOS_PORTAL_PLUGIN));
            return JSON.toJSONString(errResponse);
        }

        // User and language are read from the calling thread's RequestContext, so this must run
        // inside a request.
        Long userId = RequestContext.get().getCurrUserId();
        Lang lang = RequestContext.get().getLang();
        // Only simplified and traditional Chinese omit the lang parameter; every other language
        // adds lang=en-US below.
        boolean langFlag = lang==Lang.zh_CN || lang==Lang.zh_TW;
        // Example: with the default base and license mode 0x01 this becomes the base URL followed
        // by "product/68/search".
        String url =  getKnowledgeUrl()+"product/" + getProductId() + "/search";
        Map<String, Object> param = new HashMap<>();
        param.put("uid", userId);
        // The caller's type value is sent under the plural query name "types", and content under
        // "text".
        param.put("types", searchParams.getType());
        param.put("domain", searchParams.getDomain());
        param.put("module", searchParams.getModule());
        param.put("bizentity", searchParams.getBizentity());
        param.put("label", searchParams.getLabel());
        param.put("restrictIn", searchParams.getRestrictIn());
        param.put("text", searchParams.getContent());
        param.put("authcode", searchParams.getAuthcode());
        param.put("page", searchParams.getPage());
        param.put(PAGESIZE, searchParams.getPageSize());
        param.put("searchScope", searchParams.getSearchScope());
        if(!langFlag) {
            param.put("lang", "en-US");
        }
        String location = searchParams.getLocation();
        // Null location becomes an empty string, so the key is always present in the request.
        param.put("location",location==null?"":location);
        Boolean allowHtml = searchParams.getAllowHtml();
        if(allowHtml) {
            param.put(ALLOWHTML, true);
        }
        logger.info(String.format("knowledgeSearch url:%s, params:%s", url, param.toString()));
        String response = null;
        try {
            // Parameters go as query values of a GET with a form-urlencoded header and no
            // credentials.
            response = HttpClientUtils.get(url, getHttpRequestHeader(), param);
        } catch (Exception e) {
            // A thrown exception is turned into the errcode "1" object carrying the exception
            // message, instead of propagating.
            logger.info(e.getMessage(), e);
            Map<String, Object> errResponse = new HashMap<>();
            errResponse.put(ERRCODE, "1");
            errResponse.put(DESCRIPTION, e.getMessage());
            return JSON.toJSONString(errResponse);
        }
        // Both null and "" count as empty here and yield the localized "failed to get community
        // cloud info" error object.
        if(StringUtils.isEmpty(response)){
            Map<String, Object> errResponse = new HashMap<>();
            errResponse.put(ERRCODE, "1");
            errResponse.put(DESCRIPTION, ResManager.loadKDString("获取社区云信息异常。", "KnowledgeServiceHelper_1", BOS_PORTAL_PLUGIN));
            return JSON.toJSONString(errResponse);
        }
        return response;
    }

    /**
     * Header for the search and new-features requests; unlike getRequestHeader it carries no
     * client ID or secret.
     */
    private static Map<String, String> getHttpRequestHeader() {
        Map<String,String> header = new HashMap<>();
        header.put("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
        return header;
    }

    /**
     * 获取知识库API的产品Id,优先获取OEM产品Id
     * @return 知识库产品Id
     */
    public static int getProductId(){
        // The OEM check comes first, so in an OEM environment the license mode is never consulted
        // and 87 is returned.
        boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
        if (oemEnv) {
            return 87;
        }
        int productId;
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        // Maps the license mode to a product id: 0x01 gives 68, 0x02 or 0x04 gives 93, and
        // anything else, including unknown modes, gives 3.
        int modelType = licenseService.getModeType();
        if (modelType == 0x01) {
            productId =STANDARD_PRODUCT;
        } else if (modelType == 0x02 || modelType == 0x04) {
            productId =GALAXY_PRODUCT;
        } else {
            productId =CONSTELLATION_PRODUCT;
        }
        return productId;
    }


	/**
	 * Pulls recent feature articles and, for each app entry, writes the newest item into
	 * PortalAppFeaturesCache. When getAllAppFeatures fails it returns "[]", so the loop does
	 * nothing and the cache is left as it was.
	 */
	public static void updateAllAppFeatures() {
		String allAppFeatures=KnowledgeServiceHelper.getAllAppFeatures();
		//存储最新的更新信息
		Map<String,String> appFeatrueMap=new HashMap<>();
		//解析json为集合
		JSONArray allAppFeaturesArr=(JSONArray) JSONArray.parseArray(allAppFeatures);
		// An app code can appear in several entries, one per article or classification; each is
		// written in turn and addOrUpdateFeature decides which survives.
		for(Object appFeatureObj:allAppFeaturesArr) {
			JSONObject appFeature=(JSONObject) appFeatureObj;
			String appNumber=appFeature.getString(APPNUMBER);
			JSONArray contents=appFeature.getJSONArray(CONTENTS);
			// Entries with an empty contents list are skipped, which also keeps
			// getIndexOfMaxUpateTime from reading index 0 of an empty array.
			if(contents.size()>0) {
				int index=getIndexOfMaxUpateTime(contents);
				JSONObject content=(JSONObject) contents.get(index);
				//最新更新的id
				String id=content.getString(ID);
				//最新更新的标题
				String title=content.getString(TITLE);
				//最新更新的时间
				String updateTime=content.getString(UPDATE_TIME);
				//最新更新的详情跳转
				String url=content.getString(URL);
				// The same map object is refilled on every iteration before being handed to
				// addOrUpdateFeature.
				appFeatrueMap.put(APPNUMBER, appNumber);
				appFeatrueMap.put(ID, id);
				appFeatrueMap.put(TITLE, title);
				appFeatrueMap.put(UPDATE_TIME, updateTime);
				appFeatrueMap.put(URL, url);
				// The updateTime passed here must be a numeric millisecond string, because
				// addOrUpdateFeature parses it with Long.parseLong.
				addOrUpdateFeature(appFeatrueMap,appNumber,updateTime);
			}
		}
	}


	/**
	 * 获得最大更新时间的索引值
	 */
	private static int getIndexOfMaxUpateTime(JSONArray contents) {
		// Linear scan for the largest numeric updateTime; the strict comparison keeps the earliest
		// index on ties. Example: times 5, 9, 9 give index 1.
		int index = 0;
        String updateTimeStr=((JSONObject) contents.get(0)).getString(UPDATE_TIME);
        // Seeding with element 0 means the loop's first pass compares that element with itself and
        // changes nothing; a non-numeric time throws NumberFormatException.
        long maxUpdateTime=Long.parseLong(updateTimeStr);
        for(int i=0;i<contents.size();i++) {
        	JSONObject content=(JSONObject) contents.get(i);
        	long updateTime=Long.parseLong(content.getString(UPDATE_TIME));
        	if(updateTime>maxUpdateTime) {
        		index=i;
        		maxUpdateTime=updateTime;
        	}
        }
        return index;
	}


	/**
	 * 判断是否要更新应用新特性缓存
	 * 如果当前更新时间早于缓存中的时间的话，那么就不更新
	 * @param appNumber 
	 */
	private static void addOrUpdateFeature(Map<String, String> appFeatrueMap, String appNumber, String updateTime) {
		// Keeps whichever record is newer: the incoming map replaces the cached one unless its
		// time is strictly earlier. Example: cached 200 and incoming 150 keep the cached record,
		// which is written back unchanged; equal times take the incoming map.
		PortalAppFeaturesCache portalAppFeaturesCache=new PortalAppFeaturesCache();
		Map<String,String> oldFeature=portalAppFeaturesCache.getAppFeatrue(appNumber);
		if(null!=oldFeature) {
			long oldTime=Long.parseLong(oldFeature.get(UPDATE_TIME));
			if(Long.parseLong(updateTime)<oldTime) {
				appFeatrueMap=oldFeature;
			}
		}
		// The write below always happens, even when the cached record was kept.
		logger.info("addOrUpdateFeature:"+SerializationUtils.toJsonString(appFeatrueMap));
		portalAppFeaturesCache.updateAppFeature(appNumber,appFeatrueMap);
	}


	/**
	 * 获取所有应用的新特性
	 * @return 
	 */
	public static String getAllAppFeatures() {
		// Builds the list of feature entries for the last 30 days and returns it as a JSON array
		// string; every failure path returns the list as it stands, which is "[]" before any
		// article is parsed.
		List<Map<String,Object>> allAppFeatures=new ArrayList<>();
		//第几页
		int page = 1;
		//页大小 当前版本设置为1000
		int pageSize = 1000;
		//限制更新时间 只查询最近30天的更新
		Calendar now = Calendar.getInstance();
		//当前时间向前推30天
		now.add(Calendar.DAY_OF_MONTH, -30);
		//结束时间，为当前时间戳
		long createdAtEnd = System.currentTimeMillis();
		//开始时间，为当前时间往前推30天
		long createdAtStart = now.getTimeInMillis();
		//拼接url
		StringBuilder url=new StringBuilder();
		// Unlike knowledgeSearch, all query values are written into the URL string itself and the
		// parameter map passed to the GET is null.
		url.append(getKnowledgeUrl())
		   .append("product/")
		   .append(KnowledgeServiceHelper.getProductId())
           .append("/search?label=NewFeatures&restrictIn=label");
		url.append("&page=").append(page).append("&pageSize=").append(pageSize);
        // Both bounds are epoch milliseconds: the start is the Calendar moved back 30 days, the
        // end is the current clock.
        url.append("&updatedAtStart=").append(createdAtStart);
        url.append("&updatedAtEnd=").append(createdAtEnd);
        // The location code comes from LocationConst, so these requests are tagged separately from
        // ordinary searches.
        url.append("&location=").append(LocationConst.NEW_FEATURES_HELP.code());
        Lang lang = RequestContext.get().getLang();
		boolean langFlag = lang==Lang.zh_CN || lang==Lang.zh_TW;
        if(!langFlag) {
            url.append("&lang=en-US");
        }
        String urlStr=url.toString();
        logger.info("getAllAppFeatures url:"+urlStr);
		String response = null;
        try {
            // A thrown exception is only logged, and the caller receives the empty list.
            response = HttpClientUtils.get(urlStr, KnowledgeServiceHelper.getHttpRequestHeader(), null);
        } catch (Exception e) {
            logger.info("获取社区云新特性信息异常:", e);
            return JSON.toJSONString(allAppFeatures);
        }
        if(StringUtils.isEmpty(response)){
            return JSON.toJSONString(allAppFeatures);
        }
        // The reply is expected to be an object whose "content" field holds the array of articles.
        JSONObject responseObj=(JSONObject) JSONObject.parse(response);
        String contentStr=responseObj.get("content").toString();
        JSONArray conents=(JSONArray) JSONArray.parse(contentStr);
        for(Object contentObj:conents) {
        	JSONObject contentJsonObj=(JSONObject) JSONObject.parse(contentObj.toString());
        	String id=contentJsonObj.get(ID).toString();
        	String title=contentJsonObj.getString(TITLE);
        	String entityUrl=contentJsonObj.getString(ENTITYURL);
        	String knowledgeUpdatedAt;
        	String classifiesStr;
        	// Question items keep their update time and classification inside a nested "answer"
        	// object; other items keep them at the top level. Items missing any needed field are
        	// skipped rather than failing the batch.
        	if("Question".equals(contentJsonObj.get("entity-type").toString())){
        		//主动验证data是否为空
        		if(null==contentJsonObj.get(TITLE)||null==contentJsonObj.get(ENTITYURL)||null==contentJsonObj.get("answer")) {
        			continue;
        		}
        		
        		JSONObject answer=(JSONObject) JSONObject.parse(contentJsonObj.get("answer").toString());
        		if(null==answer.get("classifies")||null==answer.get("knowledgeUpdatedAt")) {
        			continue;
        		}
        		
        		//最新更新时间
        		knowledgeUpdatedAt=answer.get(KNOWLEDGEUPDATEDAT).toString();
        		//分类信息
        		classifiesStr=answer.get(CLASSIFIES).toString();
        	}else {
        		//主动验证data是否为空
        		if(null==contentJsonObj.get(TITLE)||null==contentJsonObj.get(ENTITYURL)||null==contentJsonObj.get(KNOWLEDGEUPDATEDAT)||null==contentJsonObj.get(CLASSIFIES)) {
        			continue;
        		}
        		//最新更新时间
        		knowledgeUpdatedAt=contentJsonObj.get(KNOWLEDGEUPDATEDAT).toString();
        		//分类信息
        		classifiesStr=contentJsonObj.get(CLASSIFIES).toString();
        	}
        	// One article can add several entries, one per classification that reaches a third
        	// level.
        	putXmlDataIntoMap(allAppFeatures, title, entityUrl, classifiesStr, knowledgeUpdatedAt,id);
        }
		return JSON.toJSONString(allAppFeatures);
	}
    
	/**
	 * Walks each classification three levels deep (top, child, child) and uses the third level's
	 * "code" as the app number; classifications without both child levels add nothing.
	 */
	private static void putXmlDataIntoMap(List<Map<String, Object>> allAppFeatures, String title, String entityUrl,
			String classifiesStr, String knowledgeUpdatedAt, String id) {
		JSONArray classifies=(JSONArray) JSONArray.parse(classifiesStr);
        for(Object classifyObj:classifies) {
        	JSONObject product = (JSONObject) JSONObject.parse(classifyObj.toString());
        	Object domainObj=product.get("child");
        	if(null!=domainObj) {
        		Object moduleObj=((JSONObject) domainObj).get("child");
        		if(null!=moduleObj) {
        			String appnumber=((JSONObject)moduleObj).get("code").toString();
        			Map<String,Object> map=new HashMap<>();
        			List<Map<String,Object>> contents=new ArrayList<>();
        			// Each entry gets its own single-item contents list, so entries for the same
        			// app are never merged here; merging happens through the cache in
        			// updateAllAppFeatures.
        			Map<String,Object> content=new HashMap<>();
        			map.put(APPNUMBER,appnumber);
        			map.put(CONTENTS, contents);
        			content.put(ID, id);
        			content.put(TITLE, title);
        			content.put(UPDATE_TIME, knowledgeUpdatedAt);
        			content.put(URL, entityUrl);
        			contents.add(content);
        			allAppFeatures.add(map);
        		}
        	}
    	}
	}
    
    /**
     * Fetches the special-category knowledge for a domain, module and business entity from a
     * separate endpoint, sending the series code and client credential headers; authcode is always
     * sent as an empty string.
     */
    public static String getKnowledgeSpecial(KnowledgeSearchParams searchParams) {
    	Map<String, Object> param = new HashMap<>();
    	param.put("authcode", "");
    	// The series code comes from the license mode in getSeriesCode, not from the search
    	// parameters.
    	param.put("series_code", getSeriesCode());
        param.put("domain", searchParams.getDomain());
        param.put("module", searchParams.getModule());
        param.put("bizentity", searchParams.getBizentity());
        param.put("restrictIn", searchParams.getRestrictIn());
        Long userId = RequestContext.get().getCurrUserId();
        param.put("uid", userId);
        Lang lang = RequestContext.get().getLang();
		boolean langFlag = lang==Lang.zh_CN || lang==Lang.zh_TW;
        if(!langFlag) {
            param.put("lang", "en-US");
        }
        String location = searchParams.getLocation();
        param.put("location",location==null?"":location);
        
        String url=getKnowledgeSpecialUrl()+"product/knowledge/specials";
        logger.info(String.format("getHelpDocInfo url:%s, params:%s", url, param.toString()));
        String response=null;
        try {
            // Sends the parameters with a JSON content type plus the client ID and secret headers
            // from getRequestHeader.
            response = HttpClientUtils.get(url, getRequestHeader(), param);
        } catch (Exception e) {
            // The exception is only logged; response stays null, so the empty check below returns
            // the localized help-document error object.
            logger.info("KnowledgeServiceHelper--getHelpDocInfo error",e);
        }
        if (StringUtils.isEmpty(response)) {
            //如果response为空，返回异常信息
            Map<String, Object> errResponse = new HashMap<>();
            errResponse.put(ERRCODE, "1");
            errResponse.put(DESCRIPTION, ResManager.loadKDString("获取帮助文档异常。", "KnowledgeServiceHelper_2", BOS_PORTAL_PLUGIN));
            return JSON.toJSONString(errResponse);
        }
        // The full reply is logged before being returned unchanged.
        logger.info("getKnowledgeSpecial response:" + response);

        return response;
    }
    
    /**
	 * 获取临时分类参数
	 * @return
	 */
	private static String getSeriesCode() {
        String seriesCode;
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        // License modes 0x02 and 0x04 select one series code and all other modes the other,
        // matching the grouping used in getProductId.
        if (modelType == 0x02 || modelType == 0x04) {
        	seriesCode = "S0361";
        } else {
        	seriesCode = "S039";
        }
		return seriesCode;
	}

	/**
	 * Header for the special-category endpoint only; the credentials are resolved again on every
	 * call.
	 */
	private static Map<String, String> getRequestHeader() {
        Map<String,String> header = new HashMap<>();
        header.put("Content-type", "application/json");
        header.put("X-Api-ClientID", getClientId());
        header.put("X-Api-ClientSecret", getClientSecret());
        return header;
    }

	/**
	 * 获取云端产品的clientID
	 * @return
	 */
	private static String getClientId() {
		//云端用-D启动脚本，得到了正确的值
        String cloudId=System.getProperty("clientId");
        // A system property that is missing or empty falls back to the NextCloud constant.
        if(StringUtils.isEmpty(cloudId)) {
        	//云端不用-D启动的脚本，用NextCloud类中的CLIENT_ID值
        	cloudId=NextCloud.CLIENT_ID;
        }
		return cloudId;
	}
	/**
	 * 获取云端产品的clientSecret
	 * @return
	 */
	private static String getClientSecret() {
		//云端用-D启动脚本，得到了正确的值
		String clientSecret=System.getProperty("clientSecret");
		// Same lookup order as getClientId: the system property first, then the NextCloud
		// constant.
		if(StringUtils.isEmpty(clientSecret)) {
			//云端不用-D启动的脚本，用NextCloud类中的CLIENT_SECRET值
			clientSecret=NextCloud.CLIENT_SECRET;
		}
		return clientSecret;
	}

}
