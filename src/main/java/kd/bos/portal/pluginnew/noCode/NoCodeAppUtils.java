/*
 * Builds the portal card list of no-code apps a user may use, and keeps those app ids in a
 * per-user login cache so other portal code can recognize or hide them. getNoCodeApps checks the
 * user's license and gets the usable ids, minus template apps and the no-code app itself. It
 * writes them to the cache, then emits one cloud entry followed by one JSON entry per visible app
 * record. getNoCodeIds and isFromNoCode read that cache and refill it from permissions when it is
 * blank, but filterMenu reads only the cache, so it hides menu groups only after one of the others
 * has filled it. URLs gain an account parameter when the tenant runs in account-session mode.
 */
package kd.bos.portal.pluginnew.noCode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.session.SessionKeys;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

public class NoCodeAppUtils {

    /**
     * Prefix of the cache key, with the user id appended, so user 1001 gets the key
     * "nocode_usable_appIds1001" and each user has exactly one entry.
     */
    private static final String NOCODE_USABLE_APP_IDS = "nocode_usable_appIds";
    private static Log logger = LogFactory.getLog(NoCodeAppUtils.class);
    /**
     * One cache region shared by every caller of this class; the writes in getNoCodeApps and
     * getNoCodeIds are what getNoCodeIdCache later reads.
     */
    private static LoginCacheService cacheService = new LoginCacheService("NOCODE_PORTAL");

    public static final String NOCODE_CLOUD_ID = "2HGKCE94QELW";

    public static final String NOCODE_APP_ID = "2HGKTA7HH43C";

    /***
     * 获取nocode应用
     */
    public static JSONArray getNoCodeApps(long userId) {
        // The result is null when the user has no license, has no usable apps, or any step throws
        // (the exception is only logged); otherwise element 0 is the cloud entry and the rest are
        // app entries.
        try {
            //获取授权信息，没有授权，则不获取
            if (!hasLicense(userId)) {
                return null;
            }
            JSONArray nocodeCloud = new JSONArray();
            //获取可用nocode应用的id
            Set<String> nocodeUsableAppIds = getUsableAppIds(userId);
            if (nocodeUsableAppIds == null) {
                return null;
            }
            // The cloud record is looked up by the fixed cloud id, and its name, sequence and
            // images form the first element, marked iscloud so the array holds both the cloud and
            // its apps.
            DynamicObject cloudObject = BizCloudServiceHelp.getBizCloudByID(NOCODE_CLOUD_ID);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", cloudObject.getLocaleString("name"));
            jsonObject.put("seq", cloudObject.get("sequence"));
            jsonObject.put("iscloud", true);
            jsonObject.put("thirdapp", true);
            String image = cloudObject.getString("image");
            String bgImage = cloudObject.getString("backimage");
            // A blank card image or background image each falls back to the same bundled default
            // picture.
            if (StringUtils.isBlank(image)) {
                //默认图片
                image = "images/pc/cardbackground/cloud_ pingtai.png";
            }
            if (StringUtils.isBlank(bgImage)) {
                bgImage = "images/pc/cardbackground/cloud_ pingtai.png";
            }
            jsonObject.put("bgimage", bgImage);
            jsonObject.put("pgimage", image);
            jsonObject.put("id", NOCODE_CLOUD_ID);
            jsonObject.put("cloudid", NOCODE_CLOUD_ID);
            nocodeCloud.add(jsonObject);
            //缓存nocode应用id
            putNoCodeIdCache(nocodeUsableAppIds, userId);

            //组装应用，查询devportal的应用，appId +isv
            Map<Object, DynamicObject> nocodeApps = getBizAppsById(nocodeUsableAppIds);
            for (Map.Entry<Object, DynamicObject> objectEntry : nocodeApps.entrySet()) {
                DynamicObject nocodeApp = objectEntry.getValue();
                JSONObject app = new JSONObject();
                // The stored image becomes a URL only when it is a String; any other value yields
                // a null image.
                app.put("image", getImageUrl(nocodeApp.get("image")));
                app.put("usertype", nocodeApp.get("usertype"));
                app.put("description", nocodeApp.get("description"));
                app.put("industry", nocodeApp.get("industry"));
                app.put("mainformtype", nocodeApp.get("mainformtype"));
                app.put("isv", nocodeApp.get("isv"));
                app.put("number", nocodeApp.get("number"));
                app.put("cloudid", NOCODE_CLOUD_ID);
                app.put("name", nocodeApp.get("name"));
                app.put("alluserapp", true);
                app.put("id", nocodeApp.get("id"));
                app.put("seq", nocodeApp.get("sequence"));
                app.put("thirdapp", true);
                app.put("opentype", "1");
                nocodeCloud.add(app);
            }

            return nocodeCloud;
        } catch (Exception e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * Returns null rather than an empty set when the permission service gives nothing, and removes
     * entries in place from the set that service returned; a null template list means only the
     * no-code app itself is removed.
     */
    private static Set<String> getUsableAppIds(long userId) {
        Set<String> nocodeUsableAppIds = NoCodePermissionServiceHelper.getUsableAppIds(userId);
        if (nocodeUsableAppIds == null || nocodeUsableAppIds.isEmpty()) {
            return null;
        }

        NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
        Set<String> templateAppIds = service.getTemplateAppIds();

        //迭代器，模板不让显示，安全使用集合删除
        Iterator<String> iterator = nocodeUsableAppIds.iterator();
        while (iterator.hasNext()) {
            String appId = iterator.next();
            //模板不展示
            if (templateAppIds != null && templateAppIds.contains(appId)) {
                iterator.remove();
            }
            //nocode应用本身不展示
            if (NOCODE_APP_ID.equals(appId)) {
                iterator.remove();
            }
        }

        // Can be empty when every id was a template or the no-code app, and an empty set is
        // returned as is, not turned into null.
        return nocodeUsableAppIds;
    }


    /**
     * Only String image values are turned into a URL; other types give null.
     */
    private static String getImageUrl(Object image) {
        //图片id，如果是字符串，则直接拼接
        if (image instanceof String) {
            String img = (String) image;
            //图片url 拼接
            return splicingUrl(img, RequestContext.get().getAccountId());
        }
        return null;
    }

    /**
     * The account-session check uses the current request's tenant, not the accountId argument.
     * With account id 123 in that mode, "a/b.png" becomes "a/b.png?kdcdc=123" and "a.png?x=1"
     * becomes "a.png?x=1&kdcdc=123"; outside that mode the url comes back unchanged.
     */
    private static String splicingUrl(String url, String accountId) {
        //是否是账套模式
        boolean accountSession = SessionKeys.isAccountSession(RequestContext.get().getTenantId());

        if (accountSession) {
            //如果已经包含?说明已经包含了
            if (url.contains("?")) {
                return url + "&kdcdc=" + accountId;
            } else {
                return url + "?kdcdc=" + accountId;
            }
        }
        return url;
    }

    private static void putNoCodeIdCache(Set<String> nocodeUsableAppIds, long userId) {
        // The id set is stored as a JSON string and parsed back in getNoCodeIds and filterMenu.
        cacheService.put(NOCODE_USABLE_APP_IDS + userId, SerializationUtils.toJsonString(nocodeUsableAppIds));
    }

    private static String getNoCodeIdCache(long userId) {
        return cacheService.get(NOCODE_USABLE_APP_IDS + userId);
    }

    /**
     * domain + nocode/appid + /home + /formId
     * 账套模式下拼接kdcdc参数
     */
    public static String getNoCodePageUrl(String appId, String formId) {
        // For appId "A1" and formId "F2" this gives the domain context path followed by
        // "nocode/A1/home/F2"; a blank formId stops at "/home".
        String url = LoginUtils.getPathString(UrlService.getDomainContextUrl()) + "nocode/" + appId + "/home";
        if (StringUtils.isNotBlank(formId)) {
            url += ("/" + formId);
        }
        return splicingUrl(url, RequestContext.get().getAccountId());
    }

    /**
     * getNoCodeIds never returns null here, since a user with no usable apps gets an empty set and
     * so false.
     */
    public static boolean isFromNoCode(String appId, long userId) {
        Set<String> nocodeSet = getNoCodeIds(userId);
        return nocodeSet.contains(appId);
    }

    public static Set<String> getNoCodeIds(long userId) {
        String nocodeIds = getNoCodeIdCache(userId);
        // A missing or blank entry is refilled from permissions and written back, but an empty
        // result is not cached, so the next call asks the permission service again.
        if (StringUtils.isBlank(nocodeIds)) {
            //从权限中取值
            Set<String> usableAppIds = getUsableAppIds(userId);
            if (usableAppIds == null) {
                return new TreeSet<>();
            }
            putNoCodeIdCache(usableAppIds, userId);
            return usableAppIds;
        }
        // Parsed as a raw Set, so element types are whatever the JSON deserializer produces.
        Set<String> nocodeset = SerializationUtils.fromJsonString(nocodeIds, Set.class);
        return nocodeset;
    }

    // 根据id批量获取devportal中已安装应用信息，id：应用id
    private static Map<Object, DynamicObject> getBizAppsById(Set<String> nocodeUsableAppIds) {
        // Restricts to the given ids and to records whose visible field is "1".
        QFilter qFilter = new QFilter("id", "in", nocodeUsableAppIds).and(new QFilter("visible", "=", "1"));
        Map<Object, DynamicObject> devportalBizapp = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
            "id,number,name,description,sequence,image,masterid,bizcloud,visible,usertype,isv,homeurl,mainformtype,industry,alluserapp",
            new QFilter[] {qFilter}, "createdate desc");
        return devportalBizapp;
    }

    public static boolean hasLicense(long userId) {
        // Membership in license group 640 alone decides whether no-code apps are offered.
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(userId, 640L);
        return licenseCheckResult.getHasLicense();
    }

    //过滤掉nocode应用的菜单分组
    public static Map<String, List<Map>> filterMenu(Map<String, List<Map>> menuAppIdGroup) {
        // A new map is built so the caller's map is not modified.
        Map<String, List<Map>> hashMap = new HashMap<>();
        if (menuAppIdGroup == null) {
            return hashMap;
        }
        // Uses only the current request user's cache entry; when it is blank the caller's own map
        // object is returned unfiltered, while a null map gives a new empty one.
        String noCodeIdCache = getNoCodeIdCache(RequestContext.get().getCurrUserId());
        if (StringUtils.isBlank(noCodeIdCache)) {
            return menuAppIdGroup;
        }
        Set<String> nocodeIds = SerializationUtils.fromJsonString(noCodeIdCache, Set.class);

        for (Map.Entry<String, List<Map>> entry : menuAppIdGroup.entrySet()) {
            // Keys are app ids: a group whose key is a cached no-code id is dropped, and every
            // other group is copied across.
            if (!nocodeIds.contains(entry.getKey())) {
                hashMap.put(entry.getKey(), entry.getValue());
            }
        }
        return hashMap;
    }
}
