/*
 * Checks the industry version lookup against four seeded rows: the two products named by
 * VersionService constants and two constellation suites.
 */
package kd.bos.portal.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class VersionServiceTest extends HostTestSupport {

    @Test
    void countsSuitesOnceAndPicksTheHighestSuiteVersion() throws Exception {
        // The suite versions are chosen so that 1.10 ranks above 1.9.3 only when the parts are
        // compared as numbers; a plain string comparison would pick 1.9.3.
        String sql = file(".sql", "insert into t_bas_industry_version (fid, fproductnumber, fversion, fupgradetime) values ('1', '" + VersionService.COSMIC_BOS + "', '5.0', null);"
                + "insert into t_bas_industry_version (fid, fproductnumber, fversion, fupgradetime) values ('2', 'constellation_hr', '1.9.3', null);"
                + "insert into t_bas_industry_version (fid, fproductnumber, fversion, fupgradetime) values ('3', 'constellation_fi', '1.10', null);"
                + "insert into t_bas_industry_version (fid, fproductnumber, fversion, fupgradetime) values ('4', '" + VersionService.COSMIC_BIZ + "', '9.9', null);");
        String out = Runner.exec("call", VersionService.class.getName(), "--sql", sql, "getVersionCount", "getVersionInfos");
        // Four rows give two entries: the COSMIC_BOS row and a single suite entry with the highest
        // constellation version, while the COSMIC_BIZ row is left out.
        assertTrue(out.contains("returned: 2\n"), out);
        assertTrue(out.contains("[{\"productNumber\":\"" + VersionService.COSMIC_BOS + "\",\"version\":\"5.0\"},{\"productNumber\":\"constellation_fi\",\"version\":\"1.10\"}]"), out);
    }
}
