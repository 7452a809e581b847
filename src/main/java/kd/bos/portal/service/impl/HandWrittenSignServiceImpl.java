/*
 * Stores and reads one handwritten signature per user in the bos_handwritten_sign entity, matched
 * on its user field. save loads the user's record and replaces its signature, or builds a new
 * record when none exists, then saves it. getHandWrittenSign reads through the cache and returns
 * null when the user has no record.
 */
package kd.bos.portal.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.IHandWrittenSignService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HandWrittenSignServiceImpl implements IHandWrittenSignService {

    public void save(Long userId, String sign){
        QFilter userFilter = new QFilter("user", "=", userId);
        DynamicObject signData = BusinessDataServiceHelper.loadSingle("bos_handwritten_sign", "handwrittensign", new QFilter[]{userFilter});
        if(signData == null){
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_handwritten_sign");
            // A new record is built from the entity metadata and gets the user ID only here. An
            // existing record keeps its user and just has the signature overwritten.
            signData = new DynamicObject(dt);
            signData.set("user", userId);
            signData.set("handwrittensign", sign);
        } else {
            signData.set("handwrittensign", sign);
        }

        SaveServiceHelper.save(new DynamicObject[]{signData});
    }

    public String getHandWrittenSign(Long userId){
        QFilter userFilter = new QFilter("user", "=", userId);
        DynamicObject signData = BusinessDataServiceHelper.loadSingleFromCache("bos_handwritten_sign", "handwrittensign", new QFilter[]{userFilter});
        if(signData != null) {
            return signData.getString("handwrittensign");
        }

        return null;
    }
}
