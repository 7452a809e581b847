/*
 * Bean for one cloud group of a personal portal scheme: its display fields plus the apps under it.
 * cloudId is marked as the primary key, and the other getters are declared as simple properties.
 * The app list is declared as a collection property whose items are PersonalSchemaAppInfo.
 */
package kd.bos.portal.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class PersonalSchemaCloudInfo {

    private String backGroundImage;
    private String cloudId;
    private String industryName;
    private String cloudName;
    private String pgimage;
    private short seq;
    private String grayValid;//灰度发布验证

    /**
     * Starts as an empty ArrayList, so the getter returns a non-null list unless the setter is
     * given null.
     */
    private List<PersonalSchemaAppInfo> appInfoList = new ArrayList<>();

    @SimplePropertyAttribute()
    public String getBackGroundImage() {
        return backGroundImage;
    }

    public void setBackGroundImage(String backGroundImage) {
        this.backGroundImage = backGroundImage;
    }

    @SimplePropertyAttribute(isPrimaryKey = true)
    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    @SimplePropertyAttribute()
    public String getIndustryName() {
        return industryName;
    }

    public void setIndustryName(String industryName) {
        this.industryName = industryName;
    }

    @SimplePropertyAttribute
    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    @SimplePropertyAttribute
    public String getPgimage() {
        return pgimage;
    }

    public void setPgimage(String pgimage) {
        this.pgimage = pgimage;
    }

    @SimplePropertyAttribute
    public short getSeq() {
        return seq;
    }

    public void setSeq(short seq) {
        this.seq = seq;
    }

    @SimplePropertyAttribute
    public String getGrayValid() {
        return grayValid;
    }

    public void setGrayValid(String grayValid) {
        this.grayValid = grayValid;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = PersonalSchemaAppInfo.class)
    public List<PersonalSchemaAppInfo> getAppInfoList() {
        return appInfoList;
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes show through
     * this object.
     */
    public void setAppInfoList(List<PersonalSchemaAppInfo> appInfoList) {
        this.appInfoList = appInfoList;
    }
}
