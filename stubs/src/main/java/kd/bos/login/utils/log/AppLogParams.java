// Stand-in for the host platform: one entry of the login/app log.
package kd.bos.login.utils.log;

import kd.bos.dc.api.model.Account;

public class AppLogParams {
    private final Account account;
    private final String userName;
    private final String type;
    private final boolean success;
    private final String client;
    private final String desc;
    private String opName;
    private boolean admin;

    public AppLogParams(Account account, String userName, String type, boolean success, String client, String desc) {
        this.account = account;
        this.userName = userName;
        this.type = type;
        this.success = success;
        this.client = client;
        this.desc = desc;
    }

    public Account getAccount() {
        return account;
    }

    public String getUserName() {
        return userName;
    }

    public String getType() {
        return type;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getClient() {
        return client;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
