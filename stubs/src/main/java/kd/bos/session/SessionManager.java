// Stand-in for the host platform: session attributes, the rows of the store entity "host_session"
// (sessionid, userid, one property per attribute).
package kd.bos.session;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SessionManager {
    private static DynamicObject session(String sessionId) {
        return BusinessDataServiceHelper.loadSingle("host_session", null, new QFilter[]{new QFilter("sessionid", "=", sessionId)});
    }

    public static String getAttributeFromSession(String sessionId, String name) {
        DynamicObject row = session(sessionId);
        return row == null ? null : row.getString(name);
    }

    /** Sets the login organisation number of the current session (and of the current request). */
    public static void editLoginOrgSession(String loginOrg) {
        kd.bos.context.RequestContext.get().setLoginOrg(loginOrg);
        editSessionValue(kd.bos.context.RequestContext.get().getGlobalSessionId(), "loginorg", loginOrg);
    }

    /** Sets an attribute of a live session; a session that is gone is left alone. */
    public static void editSessionValue(String sessionId, String name, String value) {
        DynamicObject row = session(sessionId);
        if (row != null) {
            row.set(name, value);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
