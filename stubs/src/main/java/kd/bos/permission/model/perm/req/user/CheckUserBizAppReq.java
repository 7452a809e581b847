// Stand-in for the host platform: a request to check whether a user may use an app.
package kd.bos.permission.model.perm.req.user;

public class CheckUserBizAppReq {
    private final Long userId;
    private final String appId;

    public CheckUserBizAppReq(Long userId, String appId) {
        this.userId = userId;
        this.appId = appId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }
}
