/*
 * Declares a lookup of mall account relation records by user id, whose default body returns null.
 */
package kd.bos.sysint.servicehelper.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 获取商城账号关系信息
 */
public interface ICloudUserRelationService {
    default DynamicObject[] getCloudUserRelation(Long userId){
        return null;
    };

}
