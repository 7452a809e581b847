// Stand-in for the host platform: ends sessions by deleting the users' rows of the store entity
// "host_session" (sessionid, userid, attributes).
package kd.bos.login.service.impl;

import java.util.List;

import kd.bos.login.service.SessionComService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class SessionComServiceImpl implements SessionComService {
    @Override
    public void removeSessionByUserId(List<String> userIds, String desc, boolean isLogOut) {
        DeleteServiceHelper.delete("host_session", new QFilter[]{new QFilter("userid", "in", userIds)});
    }
}
