// Stand-in for the host platform: installed versions, the rows of the table KD_VERSION (FAPPID, FVERSION);
// the platform's own row has FAPPID "bos".
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBVersion {
    /** The platform's version, or null when none is recorded. */
    public static String getVer() {
        return getAppVer("bos");
    }

    /** The app's version, or null when none is recorded. */
    public static String getAppVer(String appNum) {
        if (!DB.exitsTable(DBRoute.base, "kd_version")) {
            return null;
        }
        return DB.query(DBRoute.base, "select fversion from kd_version where fappid = ?", new Object[]{appNum},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
