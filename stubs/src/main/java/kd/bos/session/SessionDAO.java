// Stand-in for the host platform: one user session, a row of the store entity "host_session"
// (sessionid and one property per session attribute); a session that is gone has no attributes.
package kd.bos.session;

import kd.bos.dataentity.entity.DynamicObject;

public class SessionDAO {
    private final DynamicObject row;

    SessionDAO(DynamicObject row) {
        this.row = row;
    }

    public String getAttribute(String name) {
        return row == null ? null : row.getString(name);
    }
    /** The named attributes that the session holds. */
    public java.util.Map<String, String> getAttributesAsMap(String[] names) {
        java.util.Map<String, String> out = new java.util.HashMap<>();
        for (String name : names) {
            String value = getAttribute(name);
            if (value != null) {
                out.put(name, value);
            }
        }
        return out;
    }
}
