// Stand-in for the host platform: opens sessions from the store entity "host_session" (sessionid, attributes).
package kd.bos.session;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SessionDAOFactory {

    public static SessionDAO getSessionDAO(String sessionId) {
        return new SessionDAO(BusinessDataServiceHelper.loadSingle("host_session", null,
                new QFilter[]{new QFilter("sessionid", "=", sessionId)}));
    }
}
