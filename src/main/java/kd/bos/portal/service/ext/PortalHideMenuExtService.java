/*
 * Works out which menus of one fixed third-party app to hide for a user. It reads only that app's
 * entry from the caller's map of app ID to menu IDs. It then checks each of four known menu IDs
 * found there against a fixed permission item on that menu's form, and collects the menus the user
 * lacks permission for.
 */
package kd.bos.portal.service.ext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.service.IPortalAppMenuFacade;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PortalHideMenuExtService implements IPortalAppMenuFacade{

    @Override
    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {

        String thirdAppId = "0YOU37+ILDX8";    //第三方应用

        Map<String, Set<String>> result = new HashMap<>(0);

        Set<String> menuIds = appIdAndMenuIdMap.get(thirdAppId);

        // When the app is absent or has no menus, an empty map is returned, so the app gets no
        // entry at all rather than an empty set.
        if (CollectionUtils.isEmpty(menuIds)) {
            return result;
        }

        // 菜单ID 和 对应form表单
        Map<String, String> menuAndFormMap = new HashMap<>();
        menuAndFormMap.put("0ZV7KGANXL99", "bos_wxqy_config");          //微信企业配置
        menuAndFormMap.put("0ZV7=BB=0FNC", "bos_dingding_config");      //钉钉配置
        menuAndFormMap.put("1715166878575515648", "bos_fly_book_config");      //飞书配置
        menuAndFormMap.put("1715167504986429440", "bos_welink_config");      //WeLink配置

        // 无权限的菜单需要隐藏
        Set<String> menuSet = new HashSet<>();
        menuAndFormMap.forEach((menuId, form) -> {
            // Only menus the caller actually listed are checked, so a known menu missing from the
            // input is never hidden here.
            if (menuIds.contains(menuId)) {
                boolean wxqyPerm = PermissionServiceHelper.checkPermission(userId,
                        thirdAppId, form, "47150e89000000ac");
                if (!wxqyPerm) {
                    menuSet.add(menuId);
                }
            }
        });

        // The app key is added even when nothing is hidden, so a user holding all four permissions
        // gets the app mapped to an empty set.
        result.put(thirdAppId, menuSet);

        return result;
    }
}
