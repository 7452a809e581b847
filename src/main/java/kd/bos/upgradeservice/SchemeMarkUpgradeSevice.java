/*
 * Supplies the parent class with a map from each old menu to its new app id, app number and menu,
 * built from menutransform.txt. The first line is dropped as a header. A row is kept only when it
 * has eight comma fields and fields 2, 4, 5 and 6 are all non-empty.
 */
package kd.bos.upgradeservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.portal.upgradeservice.PortalSchemeCardUpgradeAbstract;
import kd.bos.portal.upgradeservice.dto.AppAndMenuData;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 云苍穹方案数据转换
 */
public class SchemeMarkUpgradeSevice extends PortalSchemeCardUpgradeAbstract {

    @Override
    protected Map<String, AppAndMenuData> buildTransformMenuMap() {
        List<String> dataList = UpgradeFileUtils.getDataFromResFile("menutransform.txt");
        if (dataList.size() != 0) {
            // 去掉标题行
            dataList.remove(0);
        }
        Map<String, AppAndMenuData> appAndMenuDataMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(dataList)) {
            return appAndMenuDataMap;
        }

        dataList.forEach(dataStr -> {
            String[] datas = dataStr.split(",");
            // split drops trailing empty fields, so a row such as "a,b,c,d,e,f,g," yields seven
            // parts and is skipped.
            if (datas.length != 8) {
                return;
            }
            String oldMenu = datas[2];
            String newAppnum = datas[4];
            String newAppId = datas[5];
            String newMenu = datas[6];
            if (StringUtils.isEmpty(oldMenu) || StringUtils.isEmpty(newAppnum)
                    || StringUtils.isEmpty(newAppId) || StringUtils.isEmpty(newMenu)) {
                return;
            }
            // If an old menu appears more than once, the later row overwrites the earlier one.
            appAndMenuDataMap.put(oldMenu, new AppAndMenuData(newAppId, newAppnum, newMenu));
        });

        return appAndMenuDataMap;
    }
}
