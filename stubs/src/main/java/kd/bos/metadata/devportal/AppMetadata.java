// Stand-in for the host platform: an app's design metadata, built from its row in the store entity
// "bos_devportal_bizapp" (see AppElement; bizcloud {id} is the cloud).
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppElement;

public class AppMetadata {
    private final DynamicObject row;

    public AppMetadata(DynamicObject row) {
        this.row = row;
    }

    /** The app's element; null for an app with no row. */
    public AppElement getAppElement() {
        return row == null ? null : new AppElement(row);
    }

    public String getBizCloudID() {
        return row == null ? null : row.getString("bizcloud_id");
    }

    public LocaleString getName() {
        return row == null ? new LocaleString() : (LocaleString) row.getLocaleString("name");
    }
    /** The developer (ISV) of the app. */
    public String getIsv() {
        return row == null ? null : row.getString("isv");
    }
}
