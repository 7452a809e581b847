// Stand-in for the host platform: the current user, tenant and account, set by the runner.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    /**
     * Here the user, tenant, account, organisation and language come from system properties with
     * defaults, and the session id, user type, login IP and client are constants, not taken from a
     * signed-in session.
     */
    private long currUserId = Long.getLong("host.user", 1L);
    private String userName = System.getProperty("host.username", "administrator");
    private String tenantId = System.getProperty("host.tenant", "tenant");
    private String accountId = System.getProperty("host.account", "1");
    private long orgId = Long.getLong("host.org", 100000L);
    private Lang lang = Lang.from(System.getProperty("host.lang", "zh_CN"));
    private String globalSessionId = "session-1";
    private String userType = "1";
    private String loginIP = "127.0.0.1";
    private String client = "web";
    private long bizPartnerId;
    private String userOpenId = "";
    /** The current user's id on the cloud platform (the host.uid setting). */
    private String uid = System.getProperty("host.uid", "");
    private String loginOrg = System.getProperty("host.loginorg");
    private String tenantCode = tenantId;

    /** The address of this server as the client reaches it (the host.domain setting). */
    public String getClientFullContextPath() {
        return kd.bos.url.UrlService.getDomainContextUrl();
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Same as get() here, because the thread-local creates a default context whenever none has
     * been set.
     */
    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long id) {
        this.currUserId = id;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getOrgId() {
        return orgId;
    }

    /** The number of the organisation chosen at login (the host.loginorg setting), or null. */
    public String getLoginOrg() {
        return loginOrg;
    }

    public void setLoginOrg(String loginOrg) {
        this.loginOrg = loginOrg;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getUserType() {
        return userType;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getClient() {
        return client;
    }

    public long getBizPartnerId() {
        return bizPartnerId;
    }

    public String getUid() {
        return uid;
    }

    public String getUserOpenId() {
        return userOpenId;
    }
}
