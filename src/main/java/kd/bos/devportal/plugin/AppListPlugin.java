/*
 * Builds a lookup from app id to display name with two queries on the bizapp entity. The first
 * query finds the apps themselves, and the second finds extension apps whose masterid points at
 * them, whose names then replace the originals.
 */
package kd.bos.devportal.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用列表
 *
 */
public class AppListPlugin {

    private static final String BIZAPP = "bos_devportal_bizapp";

    /**
     * 应用字典：应用id -> {name}。
     * 应用被扩展时(扩展应用的 masterid 为原应用id)，name 取扩展应用的名称。
     * 不存在的应用id不在结果中。
     *
     * @param appIds 应用id
     * @return 应用字典
     */
    public static Map<String, Map<String, Object>> getDictionaries(List<String> appIds) {
        // The map is sized to the input, but ids with no matching app are simply left out of the
        // result.
        Map<String, Map<String, Object>> dictionaries = new HashMap<>(appIds.size());
        DynamicObjectCollection apps = QueryServiceHelper.query(BIZAPP, "id,name",
                new QFilter[]{new QFilter("id", "in", appIds)});
        for (DynamicObject app : apps) {
            Map<String, Object> appMap = new HashMap<>(2);
            appMap.put("name", app.getLocaleString("name").getLocaleValue());
            dictionaries.put(app.getString("id"), appMap);
        }
        // 扩展应用的名称
        DynamicObjectCollection extApps = QueryServiceHelper.query(BIZAPP, "id,name,masterid",
                new QFilter[]{new QFilter("masterid", "in", appIds)});
        for (DynamicObject extApp : extApps) {
            // An extension whose master was not found in the first query has no entry and is
            // skipped, so no new ids appear. If one app has several extensions, the last one
            // returned wins.
            Map<String, Object> appMap = dictionaries.get(extApp.getString("masterid"));
            if (appMap != null) {
                appMap.put("name", extApp.getLocaleString("name").getLocaleValue());
            }
        }
        return dictionaries;
    }
}
