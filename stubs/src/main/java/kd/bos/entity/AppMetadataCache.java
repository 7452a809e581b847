// Stand-in for the host platform: app and menu metadata, read from the store entities "bos_devportal_bizapp"
// (see AppInfo) and "bos_devportal_appmenu" (see AppMenuInfo). An app is found by its number or its id.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {
    public static final String APP_ENTITY = "bos_devportal_bizapp";
    public static final String MENU_ENTITY = "bos_devportal_appmenu";

    private static DynamicObject appRow(String numberOrId) {
        if (numberOrId == null) {
            return null;
        }
        List<DynamicObject> rows = Store.select(APP_ENTITY, new QFilter[]{new QFilter("number", "=", numberOrId)}, null, 1);
        return rows.isEmpty() ? Store.byPk(APP_ENTITY, numberOrId) : rows.get(0);
    }

    /** The app with this number or id, or null. */
    public static AppInfo getAppInfo(String numberOrId) {
        DynamicObject row = appRow(numberOrId);
        return row == null ? null : new AppInfo(row);
    }

    /** Every app, keyed by its number, in sequence order. */
    public static Map<String, AppInfo> getAllAppInfo() {
        Map<String, AppInfo> out = new LinkedHashMap<>();
        for (DynamicObject row : Store.select(APP_ENTITY, null, "sequence", -1)) {
            out.put(row.getString("number"), new AppInfo(row));
        }
        return out;
    }

    public static String getAppNumberById(String appId) {
        DynamicObject row = appRow(appId);
        return row == null ? null : row.getString("number");
    }

    /** The menus of the app with this number or id, in seq order. */
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String numberOrId) {
        String number = getAppNumberById(numberOrId);
        List<AppMenuInfo> out = new ArrayList<>();
        if (number == null) {
            return out;
        }
        for (DynamicObject row : Store.select(MENU_ENTITY, new QFilter[]{new QFilter("appid", "=", number)}, "seq", -1)) {
            out.add(new AppMenuInfo(row));
        }
        return out;
    }

    /** One menu of the app with this number or id, or null. */
    public static AppMenuInfo getAppMenuInfo(String numberOrId, String menuId) {
        for (AppMenuInfo menu : getAppMenusInfoByAppId(numberOrId)) {
            if (menu.getId().equals(menuId)) {
                return menu;
            }
        }
        return null;
    }

    /** Every app's menus, keyed by the app number. */
    public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
        Map<String, List<AppMenuInfo>> out = new LinkedHashMap<>();
        for (DynamicObject row : Store.select(MENU_ENTITY, null, "seq", -1)) {
            out.computeIfAbsent(row.getString("appid"), k -> new ArrayList<>()).add(new AppMenuInfo(row));
        }
        return out;
    }
}
