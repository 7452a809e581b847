/*
 * A user's personal app scheme: the user id plus app lists grouped per cloud. The getters are
 * annotated as a simple property and a collection property.
 */
package kd.bos.portal.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 用户的个性化应用方案：所属用户，以及按云分组的应用列表
 */
public class PersonalSchemaInfo {

    private Long userId;

    /**
     * Starts as an empty list, so reads return null only after setCloudInfoList(null).
     */
    private List<PersonalSchemaCloudInfo> cloudInfoList = new ArrayList<>();

    @SimplePropertyAttribute
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = PersonalSchemaCloudInfo.class)
    public List<PersonalSchemaCloudInfo> getCloudInfoList() {
        return cloudInfoList;
    }

    public void setCloudInfoList(List<PersonalSchemaCloudInfo> cloudInfoList) {
        this.cloudInfoList = cloudInfoList;
    }
}
