// Stand-in for the host platform: the apps an administrator manages; without a range every app is managed.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class AdminAppResult implements java.io.Serializable {
    private final boolean needAdminAppRange;
    private final List<String> appIds;

    public AdminAppResult(boolean needAdminAppRange, List<String> appIds) {
        this.needAdminAppRange = needAdminAppRange;
        this.appIds = appIds == null ? new ArrayList<>() : appIds;
    }

    public boolean needAdminAppRange() {
        return needAdminAppRange;
    }

    public List<String> getAppIds() {
        return appIds;
    }
}
