// Stand-in for the host platform: the keys under which the login page reads its customised settings.
package kd.bos.login.emun;

public enum LoginConfigEnum {
    ACCOUNT_TYPE_DESC("accounttypedesc"),
    TAB_WORD("tabword"),
    WELCOME_MSG("welcomemsg"),
    BG_IMG("bgimg"),
    LOGO_IMG("logoimg"),
    TAB_IMG("tabimg"),
    SHOW_POLICY("showpolicy"),
    POLICY_LINK("policylink");

    private final String key;

    LoginConfigEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
