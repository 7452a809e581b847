/*
 * Implements the account relation lookup by loading the bos_cloud_user_relation records whose user
 * field equals the given id, fetching only the id, registered account, user, uid and identity
 * fields.
 */
package kd.bos.sysint.servicehelper.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.sysint.servicehelper.service.ICloudUserRelationService;

public class CloudUserRelationServiceImpl implements ICloudUserRelationService {

    /**
     * 查询字段
     */
    private static final String SELECTPROPERTIES = "id,registeraccount,user,uid,identity";

    /**
     * 商城账号信息表
     */
    private static final String ENTITYNAME = "bos_cloud_user_relation";


    @Override
    public DynamicObject[] getCloudUserRelation(Long userId) {

        // The single equality filter allows several rows back when one user has more than one
        // relation.
        DynamicObject[] data = BusinessDataServiceHelper.load(ENTITYNAME, SELECTPROPERTIES,
                new QFilter[] { new QFilter("user", QCP.equals, userId)});
        return data;
    }
}
