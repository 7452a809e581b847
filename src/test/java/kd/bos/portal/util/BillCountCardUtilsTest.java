/*
 * Tests getBillCountWithCache for the bill statistics card. With a form, an app, a menu and three
 * expense bills seeded, the count is cached until a refresh is asked for, and a sum totals the
 * named field. A filter scheme shared with another user counts for that user, and a scheme that
 * cannot be found gives a SCHEMEDELETE error, also on later calls that do not refresh.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;

/** A bill count card's count and sum, as the card asks for them through a view of its form. */
class BillCountCardUtilsTest extends HostTestSupport {
    /**
     * The expense form's config, its app with a home page open to all users, a menu entry for the
     * form, and three bills whose amounts add up to 500.
     */
    private static final String SEED = """
        {"host_formconfig": [{"number": "fin_expense", "entitytype": "fin_expense"}],
         "bos_devportal_bizapp": [{"id": "finapp", "number": "fin", "name": {"zh_CN": "费用管理"}, "homenum": "fin_home", "alluserapp": true}],
         "bos_devportal_appmenu": [{"id": "menu1", "appid": "fin", "parentid": "finapp", "name": {"zh_CN": "报销单"}, "formid": "fin_expense"}],
         "fin_expense": [{"id": 1, "amount": 120.50}, {"id": 2, "amount": 300}, {"id": 3, "amount": 79.50}]}
        """;
    private static final String SQL = "";

    /**
     * Runs the method in the card form's context as the given user; the arguments are the card
     * settings JSON, the refresh flag and the statistic type.
     */
    private static String call(String user, String card, String refresh, String type) throws Exception {
        return Runner.exec("call", BillCountCardUtils.class.getName(), "--form", "bos_card_billstats", "--user", user,
                "--args", "[" + card + "," + refresh + ",\"" + type + "\"]", "getBillCountWithCache");
    }

    @Test
    void countIsCachedUntilRefreshAndSumAddsTheField() throws Exception {
        Store.seed(SEED);
        String card = "{\"entityid\":\"fin_expense\",\"appnum\":\"fin\",\"menuid\":\"menu1\"}";
        // All three seeded bills are counted.
        assertTrue(call("61", card, "false", "COUNT").contains("\"count\":\"3\",\"status\":\"SUCCESS\""));
        // Deleting a bill directly in the store leaves the cached count untouched.
        Store.deleteByPks("fin_expense", List.of(1));
        assertTrue(call("61", card, "false", "COUNT").contains("\"count\":\"3\""), "a cached count is served until refreshed");
        // A refresh skips the cache and counts again, giving 2.
        assertTrue(call("61", card, "true", "COUNT").contains("\"count\":\"2\""));
        // The sum card names amount; with bill 1 gone the total is 300 + 79.50 = 379.50, shown
        // with two decimals.
        String sum = call("61", "{\"entityid\":\"fin_expense\",\"appnum\":\"fin\",\"sumfield\":\"amount\"}", "true", "SUM");
        assertTrue(sum.contains("\"count\":\"379.50\""), sum);
    }

    @Test
    void aSharedFilterSchemeCountsOnlyForTheUsersItIsSharedWith() throws Exception {
        // Scheme S1 belongs to user 61 and is shared, through share row 71, with user 62.
        String sql = file(".sql", "insert into t_bas_filterscheme (fschemeid, fformid, fuserid, fisfixed) values ('S1', 'fin_expense', 61, '0');\n"
                + "insert into t_bas_sharefilterscheme (fid, fschemeid) values (71, 'S1');\n"
                + "insert into t_bas_schemeshareusers (fid, fbasedataid) values (71, 62);\n");
        String card = "{\"entityid\":\"fin_expense\",\"appnum\":\"fin\",\"menuid\":\"menu1\",\"filterschema\":\"S1\"}";
        String shared = Runner.exec("call", BillCountCardUtils.class.getName(), "--form", "bos_card_billstats", "--user", "62",
                "--data", file(".json", SEED), "--sql", sql, "--args", "[" + card + ",true,\"COUNT\"]", "getBillCountWithCache");
        // User 62 gets a successful count over all three bills.
        assertTrue(shared.contains("\"count\":\"3\",\"status\":\"SUCCESS\""), shared);
        // User 63 is not among the users the scheme is shared with, so no successful count comes
        // back.
        assertFalse(call("63", card, "true", "COUNT").contains("SUCCESS"));
    }

    @Test
    void aDeletedFilterSchemeIsReportedInsteadOfCounted() throws Exception {
        String out = Runner.exec("call", BillCountCardUtils.class.getName(), "--form", "bos_card_billstats", "--user", "62",
                "--data", file(".json", SEED), "--sql", file(".sql", SQL),
                "--args", "[{\"entityid\":\"fin_expense\",\"appnum\":\"fin\",\"filterschema\":\"S404\"},false,\"COUNT\"]", "getBillCountWithCache");
        // The scheme is reported with code SCHEMEDELETE and status ERROR, and the count field
        // carries the message text.
        assertTrue(out.contains("\"count\":\"方案已删除\",\"errorCode\":\"SCHEMEDELETE\",\"status\":\"ERROR\""), out);
    }

    @Test
    void aDeletedSchemeIsNotServedFromTheCacheAsACount() throws Exception {
        String sql = file(".sql", "insert into t_bas_filterscheme (fschemeid, fformid, fuserid, fisfixed) values ('S1', 'fin_expense', 61, '0');\n");
        String card = "{\"entityid\":\"fin_expense\",\"appnum\":\"fin\",\"filterschema\":\"S1\"}";
        // A first call without refresh, made while S1 still exists.
        Runner.exec("call", BillCountCardUtils.class.getName(), "--form", "bos_card_billstats", "--user", "61",
                "--data", file(".json", SEED), "--sql", sql, "--args", "[" + card + ",false,\"COUNT\"]", "getBillCountWithCache");
        // The scheme row is deleted straight in the database, behind the service.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.basedata, "delete from t_bas_filterscheme where fschemeid = 'S1'");
        assertTrue(call("61", card, "true", "COUNT").contains("\"status\":\"ERROR\""));
        String later = call("61", card, "false", "COUNT");
        // Even without a refresh, the later call reports the deleted scheme instead of serving a
        // count from the cache.
        assertTrue(later.contains("\"errorCode\":\"SCHEMEDELETE\",\"status\":\"ERROR\""), later);
    }
}
