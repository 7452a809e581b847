// Stand-in for the host platform: an app's element in its design metadata, built from the app's row in the
// store entity "bos_devportal_bizapp" (id, homeid = the home form's metadata id, image, sequence, name,
// description, alluserapp, usertype).
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class AppElement {
    private final DynamicObject row;

    public AppElement(DynamicObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }

    /** The metadata id of the app's home form. */
    public String getMainFormID() {
        return row.getString("homeid");
    }

    public String getImage() {
        return row.getString("image");
    }

    public int getSeq() {
        return row.getInt("sequence");
    }

    public LocaleString getName() {
        return (LocaleString) row.getLocaleString("name");
    }

    public LocaleString getDescription() {
        return (LocaleString) row.getLocaleString("description");
    }

    public boolean getAllUserApp() {
        return row.getBoolean("alluserapp");
    }

    public String getUserType() {
        return row.getString("usertype");
    }
}
