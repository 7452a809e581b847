// Stand-in for the host platform: the business apps, read from the store entity "bos_devportal_bizapp"
// (id, number, name, bizcloud {id}, sequence, visible, deploystatus, alluserapp, usertype, isv, image, opentype)
// and their clouds from
// "bos_devportal_bizcloud"; the app of a form is "bizappid" of its row in "host_formconfig".
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    private static final String APP = "bos_devportal_bizapp";
    private static final String FIELDS = "id,number,name,bizcloud,sequence,visible,deploystatus,alluserapp,usertype,isv,image,opentype";

    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query(APP, FIELDS, null, "sequence");
    }

    public static DynamicObjectCollection getAllBizAppsByCloudID(String cloudId) {
        return QueryServiceHelper.query(APP, FIELDS, new QFilter[]{new QFilter("bizcloud.id", "=", cloudId)}, "sequence");
    }

    /**
     * One array per cloud that has apps, in cloud order: the cloud ("iscloud": true) first, then its
     * apps; names are locale maps.
     */
    public static JSONArray getAllAppInfo() {
        JSONArray all = new JSONArray();
        for (DynamicObject cloud : BizCloudServiceHelp.getAllBizClouds()) {
            JSONArray cloudAndApps = new JSONArray();
            JSONObject cloudObj = new JSONObject();
            cloudObj.put("id", cloud.getString("id"));
            cloudObj.put("number", cloud.getString("number"));
            cloudObj.put("name", localeMap(cloud.get("name")));
            cloudObj.put("seq", cloud.getInt("sequence"));
            cloudObj.put("iscloud", true);
            cloudAndApps.add(cloudObj);
            for (DynamicObject app : getAllBizAppsByCloudID(cloud.getString("id"))) {
                JSONObject appObj = appObject(app, cloud.getString("id"));
                appObj.put("isv", app.getString("isv"));
                appObj.put("image", app.getString("image"));
                appObj.put("opentype", app.getString("opentype"));
                cloudAndApps.add(appObj);
            }
            if (cloudAndApps.size() > 1) {
                all.add(cloudAndApps);
            }
        }
        return all;
    }

    /**
     * The apps of a gray-release app group, the rows of the store entity "host_appgroupapp" (appgroup, app),
     * as a JSON array of app objects (as getAllAppInfo gives them).
     */
    public static String getAppGroupAllAppInfo(String appGroup) {
        JSONArray apps = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query("host_appgroupapp", "appgroup,app", new QFilter[]{new QFilter("appgroup", "=", appGroup)})) {
            DynamicObject app = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(row.get("app"), APP);
            if (app == null) {
                continue;
            }
            apps.add(appObject(app, app.getString("bizcloud_id")));
        }
        return apps.toJSONString();
    }

    /** An app's id, number, name (a locale map), cloud id, sequence, all-user flag and user type. */
    private static JSONObject appObject(DynamicObject app, String cloudId) {
        JSONObject appObj = new JSONObject();
        appObj.put("id", app.getString("id"));
        appObj.put("number", app.getString("number"));
        appObj.put("name", localeMap(app.get("name")));
        appObj.put("cloudid", cloudId);
        appObj.put("seq", app.getInt("sequence"));
        appObj.put("alluserapp", app.getBoolean("alluserapp"));
        appObj.put("usertype", app.getString("usertype"));
        return appObj;
    }

    /**
     * Apps and menus whose name holds the text (any case): {"apps": [{id, number, name, cloudId,
     * cloudName}], "menus": [{id, name, appId (the app number), appName}]}.
     */
    public static Map<String, Object> searchAppAndMenu(String content) {
        String key = content.toLowerCase();
        List<Map<String, Object>> apps = new ArrayList<>();
        for (kd.bos.entity.AppInfo app : kd.bos.entity.AppMetadataCache.getAllAppInfo().values()) {
            String name = app.getName().getLocaleValue();
            if (name != null && name.toLowerCase().contains(key)) {
                Map<String, Object> appMap = new HashMap<>();
                appMap.put("id", app.getId());
                appMap.put("number", app.getNumber());
                appMap.put("name", name);
                appMap.put("cloudId", app.getCloudId());
                DynamicObject cloud = app.getCloudId() == null ? null
                        : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(app.getCloudId(), "bos_devportal_bizcloud");
                appMap.put("cloudName", cloud == null ? null : cloud.getLocaleString("name").getLocaleValue());
                apps.add(appMap);
            }
        }
        List<Map<String, Object>> menus = new ArrayList<>();
        kd.bos.entity.AppMetadataCache.getAllAppMenus().forEach((appNum, appMenus) -> {
            kd.bos.entity.AppInfo app = kd.bos.entity.AppMetadataCache.getAppInfo(appNum);
            for (kd.bos.entity.AppMenuInfo menu : appMenus) {
                String name = menu.getName().getLocaleValue();
                if (name != null && name.toLowerCase().contains(key)) {
                    Map<String, Object> menuMap = new HashMap<>();
                    menuMap.put("id", menu.getId());
                    menuMap.put("name", name);
                    menuMap.put("appId", appNum);
                    menuMap.put("appName", app == null ? null : app.getName().getLocaleValue());
                    menus.add(menuMap);
                }
            }
        });
        Map<String, Object> out = new HashMap<>();
        out.put("apps", apps);
        out.put("menus", menus);
        return out;
    }

    /** The id of the app with this number, or null. */
    public static String getAppIdByAppNumber(String appNumber) {
        kd.bos.entity.AppInfo app = kd.bos.entity.AppMetadataCache.getAppInfo(appNumber);
        return app == null ? null : app.getId();
    }

    public static String getAppIdByFormNum(String formNum) {
        DynamicObject row = QueryServiceHelper.queryOne("host_formconfig", "bizappid", new QFilter[]{new QFilter("number", "=", formNum)});
        return row == null ? null : row.getString("bizappid");
    }

    private static JSONObject localeMap(Object name) {
        JSONObject out = new JSONObject();
        if (name instanceof java.util.Map) {
            ((java.util.Map<?, ?>) name).forEach((k, v) -> out.put(String.valueOf(k), v));
        } else if (name != null) {
            out.put(kd.bos.lang.Lang.get().name(), name.toString());
        }
        return out;
    }
    /** The design metadata of the app with this id (its element is null when there is no such app). */
    public static kd.bos.metadata.devportal.AppMetadata getAppMetaByID(String appId) {
        return new kd.bos.metadata.devportal.AppMetadata(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(appId, APP));
    }
}
