// Stand-in for the host platform: a request to check one permission item of a user on a form of an app.
package kd.bos.permission.model.perm.req;

public class CheckPermissionReq {
    private final Long userId;
    private final Long orgId;
    private final String appId;
    private final String entityNum;
    private final String permItemId;

    public CheckPermissionReq(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        this.userId = userId;
        this.orgId = orgId;
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
