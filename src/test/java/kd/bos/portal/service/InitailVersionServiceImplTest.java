/*
 * Checks that the initial-version answer is cached: a row seeded through SQL makes the check true,
 * and the test expects that answer to outlive the row until removeCache is called.
 */
package kd.bos.portal.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class InitailVersionServiceImplTest extends HostTestSupport {

    @Test
    void answerIsKeptUntilTheCacheIsRemoved() throws Exception {
        InitailVersionServiceImpl service = new InitailVersionServiceImpl();
        // Drops any answer cached by an earlier test, so the runner's call has to query the table.
        service.removeCache();
        String sql = file(".sql", "insert into t_bas_default_params (fid, fparam_key) values (1, 'cosmic_initial_version_6');");
        String out = Runner.exec("call", InitailVersionServiceImpl.class.getName(), "--sql", sql, "--args", "[6]", "isInitailVersion");
        assertTrue(out.contains("returned: true"), out);
        // With the row deleted, a true answer on the next line can only come from the cache.
        DB.execute(DBRoute.base, "delete from t_bas_default_params");
        assertTrue(service.isInitailVersion(6));
        // Once the cache is dropped, the check reads the now-empty table and gives false.
        service.removeCache();
        assertFalse(service.isInitailVersion(6));
    }
}
