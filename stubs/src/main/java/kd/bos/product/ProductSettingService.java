// Stand-in for the host platform: the product settings' app and menu blacklist, the rows of the store
// entity "host_productblack" (bizapp = app id, menu = menu id; a row with no menu blacklists the whole app).
package kd.bos.product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public interface ProductSettingService {

    /** The blacklisted menus of the app (a new, changeable list). */
    default List<String> getAppMenuBlackList(String appId) {
        List<String> menus = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("host_productblack", "bizapp,menu", new QFilter[]{new QFilter("bizapp", "=", appId)})) {
            String menu = row.getString("menu");
            if (menu != null && !menu.isEmpty()) {
                menus.add(menu);
            }
        }
        return menus;
    }

    /**
     * For the apps given (app id to cloud id): "blackAppIds", the apps blacklisted as a whole, and
     * "blackMenus", every blacklisted menu of them.
     */
    default Map<String, List<String>> getBlackMenuAndApp(Map<String, String> appAndCloudIdMap) {
        List<String> apps = new ArrayList<>();
        List<String> menus = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("host_productblack", "bizapp,menu",
                new QFilter[]{new QFilter("bizapp", "in", appAndCloudIdMap.keySet())})) {
            String menu = row.getString("menu");
            if (menu == null || menu.isEmpty()) {
                apps.add(row.getString("bizapp"));
            } else {
                menus.add(menu);
            }
        }
        Map<String, List<String>> out = new HashMap<>();
        out.put("blackAppIds", apps);
        out.put("blackMenus", menus);
        return out;
    }
}
