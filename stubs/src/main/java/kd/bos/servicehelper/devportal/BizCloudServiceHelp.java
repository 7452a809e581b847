// Stand-in for the host platform: the business clouds, read from the store entity "bos_devportal_bizcloud"
// (id, number, name, sequence, image, backimage).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizCloudServiceHelp {

    public static DynamicObjectCollection getAllBizClouds() {
        return QueryServiceHelper.query("bos_devportal_bizcloud", "id,number,name,sequence", null, "sequence");
    }
    public static DynamicObject getBizCloudByID(String cloudId) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(cloudId, "bos_devportal_bizcloud");
    }
}
