// Stand-in for the host platform: the key of an application's parameters (app, view type, org, account book).
package kd.bos.entity.param;

/**
 * View type and account book are write-only here, unlike the platform's AppParam.
 */
public class AppParam {
    private String appId;
    private String viewType;
    private Long orgId;
    private Long actBookId;

    public AppParam() {
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setActBookId(Long actBookId) {
        this.actBookId = actBookId;
    }
}
