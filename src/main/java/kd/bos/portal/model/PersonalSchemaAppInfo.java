/*
 * Bean for one app entry of a personal portal scheme, made of plain get/set pairs. The getters
 * marked with SimplePropertyAttribute declare fields to the data-entity metadata, and bizAppId is
 * marked as the primary key. getThirdApp and getCloudId carry no such attribute, unlike every
 * other getter. The setters assign without checks, so any field may be null, except seq, which
 * defaults to 0.
 */
package kd.bos.portal.model;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class PersonalSchemaAppInfo {
    private String allUserApp;
    private String cloudId;//所属云id
    private String description;
    private String industry;
    private String bizAppId;
    private String image;
    private String name;
    private String number;
    private String userType;
    /**
     * As a short, the ordering value is limited to -32768 through 32767.
     */
    private short seq;
    private String homeNum;
    private String openType;// 控制在哪个页签打开主要表单
    private String mainFormType;
    private String homeURL;
    private String isv;
    private String thirdApp;
    private String grayValid;//灰度发布验证

    /**
     * Not annotated, so thirdApp is left out of the declared simple properties.
     */
    public String getThirdApp() {
        return thirdApp;
    }

    public void setThirdApp(String thirdApp) {
        this.thirdApp = thirdApp;
    }

    @SimplePropertyAttribute()
    public String getAllUserApp() {
        return allUserApp;
    }

    public void setAllUserApp(String allUserApp) {
        this.allUserApp = allUserApp;
    }

    /**
     * Also not annotated, so the cloud link is held only on the plain bean.
     */
    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    @SimplePropertyAttribute
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @SimplePropertyAttribute
    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    /**
     * Marked as the key that identifies an app entry.
     */
    @SimplePropertyAttribute(isPrimaryKey = true)
    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    @SimplePropertyAttribute()
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @SimplePropertyAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @SimplePropertyAttribute
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @SimplePropertyAttribute()
    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    @SimplePropertyAttribute
    public short getSeq() {
        return seq;
    }

    public void setSeq(short seq) {
        this.seq = seq;
    }

    @SimplePropertyAttribute()
    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    @SimplePropertyAttribute()
    public String getMainFormType() {
        return mainFormType;
    }

    public void setMainFormType(String mainFormType) {
        this.mainFormType = mainFormType;
    }

    @SimplePropertyAttribute
    public String getHomeNum() {
        return homeNum;
    }

    public void setHomeNum(String homeNum) {
        this.homeNum = homeNum;
    }

    @SimplePropertyAttribute
    public String getHomeURL() {
        return homeURL;
    }

    public void setHomeURL(String homeURL) {
        this.homeURL = homeURL;
    }

    @SimplePropertyAttribute
    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    @SimplePropertyAttribute
    public String getGrayValid() {
        return grayValid;
    }

    public void setGrayValid(String grayValid) {
        this.grayValid = grayValid;
    }
}
