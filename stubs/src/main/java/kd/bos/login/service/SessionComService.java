// Stand-in for the host platform: session administration.
package kd.bos.login.service;

import java.util.List;

public interface SessionComService {
    /** Ends every session of the users; desc says why. */
    void removeSessionByUserId(List<String> userIds, String desc, boolean isLogOut);
}
