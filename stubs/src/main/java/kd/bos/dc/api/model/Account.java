// Stand-in for the host platform: a data center (account), a row of the store entity "host_account"
// (accountid, name, tenantid, usersourcetype).
package kd.bos.dc.api.model;

public class Account {
    private String accountId;
    private String accountName;
    private String tenantId;
    private String userSourceTypeOutput;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /** The user source types the account offers at sign-in, e.g. "[1,2]" (column usersourcetype). */
    public String getUserSourceTypeOutput() {
        return userSourceTypeOutput;
    }

    public void setUserSourceTypeOutput(String userSourceTypeOutput) {
        this.userSourceTypeOutput = userSourceTypeOutput;
    }
}
