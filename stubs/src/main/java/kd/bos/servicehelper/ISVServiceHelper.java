// Stand-in for the host platform: the developer (ISV) filled in on the development platform, the first row
// of the store entity "host_isv" (isvid); no row gives an ISV without an id.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isv.ISVInfo;

public class ISVServiceHelper {
    public static ISVInfo getISVInfo() {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("host_isv", "isvid", (kd.bos.orm.query.QFilter[]) null);
        return new ISVInfo(row == null ? null : row.getString("isvid"));
    }
}
