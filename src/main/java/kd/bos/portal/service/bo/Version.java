/*
 * Holds one release version record as a mutable bean; only the version and product number can be
 * read back, while the id and upgrade time can only be set through the shown methods.
 */
package kd.bos.portal.service.bo;

import java.util.Date;

/**
 * 发布版本信息：t_bas_industry_version 的一行
 */
public class Version {

    private String id;

    private String version;

    private String productNumber;

    private Date upgradeTime;

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public void setUpgradeTime(Date upgradeTime) {
        this.upgradeTime = upgradeTime;
    }
}
