// Stand-in for the host platform: an app's runtime info, built from its row in the store entity
// "bos_devportal_bizapp" (id, number, name, bizcloud {id, number}, homenum, opentype, image, alluserapp,
// usertype, isv, sequence, visible, deploystatus, mainformtype, homeurl, description, homeid).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final DynamicObject row;

    public AppInfo(DynamicObject row) {
        this.row = row;
    }

    /** The app's id. */
    public String getId() {
        return row.getString("id");
    }

    /** The app's number; forms are opened with it as their app id. */
    public String getAppId() {
        return row.getString("number");
    }

    public String getNumber() {
        return row.getString("number");
    }

    public LocaleString getName() {
        return (LocaleString) row.getLocaleString("name");
    }

    /** The metadata id of the app's home form ("homeid"). */
    public String getHomeId() {
        return row.getString("homeid");
    }

    /** The form number of the app's home page. */
    public String getHomeNum() {
        return row.getString("homenum");
    }

    public String getCloudId() {
        DynamicObject cloud = row.getDynamicObject("bizcloud");
        return cloud == null ? row.getString("bizcloud") : cloud.getString("id");
    }

    public String getCloudNum() {
        DynamicObject cloud = row.getDynamicObject("bizcloud");
        return cloud == null ? null : cloud.getString("number");
    }

    /** "1" opens in a new window, "2" as a modal, "0" (the default) in a tab. */
    public String getOpenType() {
        String openType = row.getString("opentype");
        return openType == null || openType.isEmpty() ? "0" : openType;
    }

    public String getImage() {
        return row.getString("image");
    }

    public boolean isAllUserApp() {
        return row.getBoolean("alluserapp");
    }

    public String getUserType() {
        return row.getString("usertype");
    }

    public String getIsv() {
        return row.getString("isv");
    }

    public boolean isVisible() {
        return !"0".equals(row.getString("visible")) && !"false".equals(row.getString("visible"));
    }

    public String getDeployStatus() {
        return row.getString("deploystatus");
    }

    public String getMainFormType() {
        return row.getString("mainformtype");
    }

    public String getHomeURL() {
        return row.getString("homeurl");
    }

    public LocaleString getDescription() {
        return (LocaleString) row.getLocaleString("description");
    }

    public int getSeq() {
        return row.getInt("sequence");
    }

    @Override
    public String toString() {
        return getNumber();
    }
}
