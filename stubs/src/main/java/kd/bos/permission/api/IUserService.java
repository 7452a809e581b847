// Stand-in for the host platform: the user service; updates rows of the store entity "bos_user".
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public interface IUserService {

    /** Sets each param's data on its user; the outcome is written back into the param. */
    default void update(List<UserParam> params) {
        for (UserParam param : params) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(param.getId(), "bos_user");
            if (user == null) {
                param.setSuccess(false);
                param.setMsg("user " + param.getId() + " not found");
                continue;
            }
            for (Map.Entry<String, Object> e : param.getDataMap().entrySet()) {
                user.set(e.getKey(), e.getValue());
            }
            SaveServiceHelper.save(new DynamicObject[]{user});
            param.setSuccess(true);
        }
    }
}
