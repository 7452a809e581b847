// Stand-in for the host platform: looks up data centers in the store entity "host_account"
// (accountid, name, tenantid, usersourcetype).
package kd.bos.dc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccountUtils {
    private static final String ENTITY = "host_account";

    /** The account with this id, or null when the store holds none. */
    public static Account getAccountById(String accountId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "accountid,name,tenantid",
                new QFilter[]{new QFilter("accountid", "=", accountId)});
        return row == null ? null : toAccount(row);
    }

    /** The account with this id in the tenant; an account stored without a tenant belongs to every tenant. */
    public static Account getCorrectAccount(String accountId, String tenantId) {
        Account account = getAccountById(accountId);
        if (account == null || (account.getTenantId() != null && tenantId != null && !account.getTenantId().equals(tenantId))) {
            return null;
        }
        return account;
    }

    /** The accounts of the tenant; an account stored without a tenant belongs to every tenant. */
    public static java.util.List<Account> getAllAccounts(String tenantId) {
        java.util.List<Account> out = new java.util.ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "accountid,name,tenantid", null)) {
            Account account = toAccount(row);
            if (account.getTenantId() == null || account.getTenantId().equals(tenantId)) {
                out.add(account);
            }
        }
        return out;
    }

    private static Account toAccount(DynamicObject row) {
        Account account = new Account();
        account.setAccountId(row.getString("accountid"));
        account.setAccountName(row.getString("name"));
        account.setTenantId(row.getString("tenantid"));
        account.setUserSourceTypeOutput(row.getString("usersourcetype"));
        return account;
    }
}
