// Stand-in for the host platform: the permission service; pre-processed upgrade files land in the store entity "perm_upgrade_file".
package kd.bos.permission.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public interface PermissionService {
    default void upgradePreProcess(List<PermUpgradePreProcessFile> files) {
        for (PermUpgradePreProcessFile file : files) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_upgrade_file");
            row.set("filename", file.getFileName());
            row.set("content", file.getContent());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
