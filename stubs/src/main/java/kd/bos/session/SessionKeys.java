// Stand-in for the host platform: session settings; account sessions are on when the tenant property
// "session.account.enable" is "true".
package kd.bos.session;

public class SessionKeys {
    public static boolean isAccountSession(String tenantId) {
        return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant("session.account.enable", tenantId));
    }
}
