/*
 * Upgrade step that rewrites card configurations after menus move to new apps. A subclass supplies
 * the old-menu-to-target map. After the upgrade SQL runs, every configuration row is scanned, rows
 * whose text contains an old menu id are parsed and rewritten recursively, and only rows whose
 * output text differs are written back in one batch. Failures come back as an unsuccessful upgrade
 * result instead of an exception.
 */
package kd.bos.portal.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.upgradeservice.dto.AppAndMenuData;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 方案卡片菜单迁移：卡片配置中引用的旧菜单换成新应用下的新菜单
 */
public abstract class PortalSchemeCardUpgradeAbstract implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PortalSchemeCardUpgradeAbstract.class);

    /**
     * All three menu keys are tried in this order, so if several hold mapped ids, the last one's
     * target decides the app fields.
     */
    private static final String[] MENU_KEYS = {"cache_sel_menuId", "menuId", "menuid"};

    /**
     * These app keys are overwritten only when the same object had a mapped menu id, and only if
     * already present; absent keys are not added.
     */
    private static final String[] APP_ID_KEYS = {"cache_sel_appId", "appId", "appid"};

    /**
     * 旧菜单id到新应用、新菜单的映射
     */
    protected abstract Map<String, AppAndMenuData> buildTransformMenuMap();

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            Map<String, AppAndMenuData> menuMap = buildTransformMenuMap();
            List<String> updateIds = new ArrayList<>();
            // An empty map skips the query entirely but still reports success with an empty id
            // list.
            if (!menuMap.isEmpty()) {
                String algoKey = this.getClass().getName() + ".query_t_bas_cardconfig";
                List<Object[]> params = new ArrayList<>();
                try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, "select fid, fconfig from t_bas_cardconfig")) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        String config = row.getString(1);
                        // A cheap substring pre-check: rows whose text contains no old menu id are
                        // never parsed.
                        if (config == null || menuMap.keySet().stream().noneMatch(config::contains)) {
                            continue;
                        }
                        String newConfig = transform(config, menuMap);
                        // The output is re-serialised, so a row may differ from its input only in
                        // formatting and still be written.
                        if (!config.equals(newConfig)) {
                            params.add(new Object[]{newConfig, row.get(0)});
                            updateIds.add(row.getString(0));
                        }
                    }
                }
                if (!params.isEmpty()) {
                    // Updates run as one batch after the DataSet has been closed; each parameter
                    // pair is the new config followed by the fid.
                    DB.executeBatch(DBRoute.basedata, "update t_bas_cardconfig set fconfig = ? where fid = ?", params);
                }
            }
            result.setSuccess(true);
            result.setLog(this.getClass().getSimpleName() + " data update success, updateIds:" + updateIds);
        } catch (Exception e) {
            logger.info("PortalSchemeCardUpgrade error", e);
            // The caught error is reported with success set to false and its message as the error
            // info and log, instead of being thrown to the upgrade framework.
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 卡片配置是JSON，其值里也可能嵌着JSON字符串；逐层替换菜单、应用id与应用编码，以旧菜单id为键的项改用新菜单id
     */
    private String transform(String config, Map<String, AppAndMenuData> menuMap) {
        Object json = JSON.parse(config);
        // A top-level scalar, such as a bare number or a quoted string, returns the original text
        // unchanged.
        if (!(json instanceof JSONObject) && !(json instanceof JSONArray)) {
            return config;
        }
        return JSON.toJSONString(transformValue(json, menuMap));
    }

    private Object transformValue(Object value, Map<String, AppAndMenuData> menuMap) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.size(); i++) {
                array.set(i, transformValue(array.get(i), menuMap));
            }
            return array;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            // A string that looks like JSON is rewritten and kept as a string; if it fails to
            // parse it is returned untouched, untrimmed.
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    return transform(text, menuMap);
                } catch (JSONException e) {
                    return value;
                }
            }
            return value;
        }
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject source = (JSONObject) value;
        AppAndMenuData target = null;
        for (String key : MENU_KEYS) {
            // Example with map {"m1" -> (a2, APP2, m2)}:
            // {"menuId":"m1","appId":"a1","appnum":"APP1"} becomes
            // {"menuId":"m2","appId":"a2","appnum":"APP2"}.
            if (source.get(key) != null && menuMap.containsKey(source.getString(key))) {
                target = menuMap.get(source.getString(key));
                source.put(key, target.getMenuId());
            }
        }
        // An ordered object keeps the copied entries in the order they are iterated from the
        // source.
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = entry.getKey();
            // A key that is itself an old menu id is renamed to the new menu id, e.g. {"m1":{...}}
            // becomes {"m2":{...}}, and the value is transformed recursively before being put.
            AppAndMenuData keyTarget = menuMap.get(key);
            out.put(keyTarget == null ? key : keyTarget.getMenuId(), transformValue(entry.getValue(), menuMap));
        }
        // App fields follow only the menu found in this object; nested objects pick their own
        // target.
        if (target != null) {
            for (String key : APP_ID_KEYS) {
                if (out.containsKey(key)) {
                    out.put(key, target.getAppId());
                }
            }
            if (out.containsKey("appnum")) {
                out.put("appnum", target.getAppNumber());
            }
        }
        return out;
    }
}
