/*
 * Drives each upgrade service through the host runner, seeding either the H2 base database with an
 * SQL file or the entity store with JSON, then reads the tables back with plain queries to check
 * what was deleted, inserted or rewritten. The runner's printed output is scanned for markers such
 * as success=false. Some tests call the runner more than once and rely on the rows seeded or
 * written by an earlier call still being there for the later ones.
 */
package kd.bos.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class UpgradeServicesTest extends HostTestSupport {

    private static final String SCHEME_TABLES = "";

    private static final String CARD_TABLE = "";

    /**
     * Runs the query on the base route and returns the first column of each row as text, in result
     * order, so assertions can compare ordered lists.
     */
    private static List<String> column(String sql) {
        return DB.query(DBRoute.base, sql, rs -> {
            List<String> out = new java.util.ArrayList<>();
            while (rs.next()) {
                out.add(rs.getString(1));
            }
            return out;
        });
    }

    @Test
    void proverbsAreDeletedOnlyWhenNumberAndDescriptionMatchTheFile() throws Exception {
        // Only fid 1 is expected to go, with both its zh_CN and en_US rows; fid 2 has a changed
        // description and fid 3 another number, so the printed size is 1.
        String out = Runner.exec("upgrade", ProverbsUpgradeService.class.getName(), "--sql", file(".sql",
                "insert into t_bas_proverbs (fid, fnumber) values (1, 'PV001'), (2, 'PV002'), (3, 'PV009');"
                        + "insert into t_bas_proverbs_l (fid, flocaleid, fdescription) values (1, 'zh_CN', '业精于勤，荒于嬉。'), (1, 'en_US', 'x'),"
                        + " (2, 'zh_CN', '改过的描述'), (3, 'zh_CN', '千里之行，始于足下。');"), "before");
        assertTrue(out.contains("size:1"), out);
        assertEquals(List.of("2", "3"), column("select fid from t_bas_proverbs order by fid"));
        assertEquals(List.of("2", "3"), column("select fid from t_bas_proverbs_l order by fid"));
    }

    @Test
    void aProverbWithoutDescriptionRollsBackTheWholeRun() throws Exception {
        // The null description of fid 2 must fail the run, and the row count staying at 2 shows
        // fid 1 was kept as well.
        String out = Runner.exec("upgrade", ProverbsUpgradeService.class.getName(), "--sql", file(".sql",
                "insert into t_bas_proverbs (fid, fnumber) values (1, 'PV001'), (2, 'PV003');"
                        + "insert into t_bas_proverbs_l (fid, flocaleid, fdescription) values (1, 'zh_CN', '业精于勤，荒于嬉。'), (2, 'zh_CN', null);"), "before");
        assertTrue(out.contains("success=false"), out);
        assertEquals(2, column("select fid from t_bas_proverbs").size());
    }

    @Test
    void shortcutsGetLanguageRowsFromTheFileAndFromCustomShortcuts() throws Exception {
        Runner.exec("upgrade", ShortcutsUpgradeService.class.getName(), "--sql", file(".sql",
                "insert into t_bas_shortcuts (fid, ftype, fopinstructions, fissystem) values (1001, '保存', 'x', '1'), (5001, '自定义', '我的快捷键', '0');"), "after");
        // Ordered by locale id, en_US sorts before zh_CN, so the English text comes first.
        assertEquals(List.of("Save", "保存"), column("select fmulilang_type from t_bas_shortcuts_l where fid = 1001 order by flocaleid"));
        // The custom shortcut's language row takes its own fopinstructions text.
        assertEquals(List.of("我的快捷键"), column("select fmulilang_des from t_bas_shortcuts_l where fid = 5001"));
        // Counts every language row, whether it comes from the file or from the custom shortcut.
        assertEquals(13, column("select fpkid from t_bas_shortcuts_l").size());
    }

    @Test
    void presetSchemesAreInsertedOnlyWhenTheFlagIsSet() throws Exception {
        // Without a portalscheme row in t_bas_new_build_flag, the service reports that it had
        // nothing to run.
        String out = Runner.exec("upgrade", PortalSchemeUpgradeService.class.getName(), "--sql", file(".sql", SCHEME_TABLES + CARD_TABLE), "before");
        assertTrue(out.contains("no data execute"), out);
        DB.execute(DBRoute.base, "insert into t_bas_new_build_flag values ('F1', 'portalscheme')");
        // No --sql here: the tables from the first call are still there, now with the flag row.
        out = Runner.exec("upgrade", PortalSchemeUpgradeService.class.getName(), "before");
        assertTrue(out.contains("data update success"), out);
        assertEquals(List.of("sys_default", "cts_default", "basedata_default"), column("select fnumber from t_bas_mainpagelayout order by fid"));
        assertEquals(3, column("select fid from t_bas_cardconfig").size());
    }

    @Test
    void aFailingPresetScriptRollsBackTheOthers() throws Exception {
        // The card config row seeded beforehand makes one preset script fail, so the inserts of
        // the other scripts must be undone, leaving no layout.
        String out = Runner.exec("upgrade", PortalSchemeUpgradeService.class.getName(), "--sql", file(".sql",
                "insert into t_bas_new_build_flag values ('F1', 'portalscheme');"
                + "insert into t_bas_cardconfig (fid) values (422873600144480601);"), "before");
        assertTrue(out.contains("success=false"), out);
        assertTrue(column("select fid from t_bas_mainpagelayout").isEmpty());
    }

    @Test
    void ctsCardsSwitchTheirCollapseMarker() throws Exception {
        // Both rows hold the same marker, but only row 1, whose fifth column carries
        // 422873600144480256, has it replaced, in every key.
        Runner.exec("upgrade", CtsSchemeUpgradeService.class.getName(), "--sql", file(".sql", CARD_TABLE
                + "insert into t_bas_cardconfig values (1, 0, '1', '{\"a\":\"/8MF+2XNW7ZP\",\"b\":\"/8MF+2XNW7ZP\"}', 422873600144480256, 'c');"
                + "insert into t_bas_cardconfig values (2, 0, '1', '{\"a\":\"/8MF+2XNW7ZP\"}', 5, 'c');"), "before");
        assertEquals(List.of("{\"a\":\"/8N1Z9UMOC=U\",\"b\":\"/8N1Z9UMOC=U\"}", "{\"a\":\"/8MF+2XNW7ZP\"}"),
                column("select fconfig from t_bas_cardconfig order by fid"));
    }

    @Test
    void publicParameterShowsAllContentAndKeepsItsOtherKeys() throws Exception {
        Runner.exec("upgrade", BaseSysParameterUpgradeService.class.getName(), "--sql", file(".sql",
                "insert into t_bas_sysparameter values ('P1', 'public/common', '{\"showcontent\":\",1,\",\"theme\":\"blue\"}');"), "before");
        String data = column("select fdata from t_bas_sysparameter").get(0);
        // The list must hold all six entries with commas at both ends, while the unrelated theme
        // key keeps its value.
        assertTrue(data.contains("\"showcontent\":\",1,2,3,4,5,6,\"") && data.contains("\"theme\":\"blue\""), data);
    }

    @Test
    void sealsAreAddedForSignedSubjectsWithoutOne() throws Exception {
        // Subjects 501 and 503 have a signature and 502 has none; 503 already owns seal 9, and
        // company auth 601 has a signature.
        Runner.exec("upgrade", ECSealUpgradeService.class.getName(), "--sql", file(".sql",
                "insert into t_ec_contractsubject values (501, 's-a', 'SIG-A'), (502, 's-b', null), (503, 's-c', 'SIG-C');"
                        + "insert into t_ec_companyauth values (601, 's-x', 'SIG-X');"
                        + "insert into t_bos_ec_seal (fid, fsealtypeid, fsignatureid, fsubjecttype, fsubjectid) values (9, 0, 'SIG-C', '1', 503);"), "before");
        // In fid order: the existing seal, then new seals of type 1 for 501 and type 2 for 601;
        // 502 gets none.
        assertEquals(List.of("1:503", "1:501", "2:601"), column("select fsubjecttype || ':' || fsubjectid from t_bos_ec_seal order by fid"));
    }

    @Test
    void cardMenusMoveToTheirNewAppAndMenu() throws Exception {
        // The card value is JSON text stored as a string, hence the double escaping; both its key
        // and its menu id hold the old menu id.
        Runner.exec("upgrade", SchemeMarkUpgradeSevice.class.getName(), "--sql", file(".sql", CARD_TABLE
                + "insert into t_bas_cardconfig values (7, 0, '1', '{\"0RR1UHBLV8F5\":\"{\\\"cache_sel_menuId\\\":\\\"0RR1UHBLV8F5\\\",\\\"cache_sel_appId\\\":\\\"old\\\"}\"}', 8, 'c');"), "after");
        String config = column("select fconfig from t_bas_cardconfig").get(0);
        // The key must be renamed, the app id inside the nested text replaced, and the old menu id
        // left nowhere.
        assertTrue(config.contains("\"1UD/N3KKMYB+\":") && config.contains("\\\"cache_sel_appId\\\":\\\"2PKNLR2G6TZ=\\\"")
                && !config.contains("0RR1UHBLV8F5"), config);
    }

    @Test
    void adminGroupsHoldingAnOldItemGetTheNewOne() throws Exception {
        String seed = file(".json", "{\"perm_admingroupperm\":[{\"admingroup\":1,\"entity\":\"cts_wxqyh\",\"permitem\":\"4715a0df000000ac\"}]}");
        Runner.exec("upgrade", PortalPermItemUpgradeServiceOne.class.getName(), "--data", seed, "after");
        // After the first service, the seeded row is expected to point at entity bos_wxqy_config.
        assertEquals(1, Store.select("perm_admingroupperm", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("entity", "=", "bos_wxqy_config")}, null, -1).size());
        // The second service works on the store the first one left, after which 15 rows must have
        // a business app.
        Runner.exec("upgrade", PortalPermItemUpgradeService.class.getName(), "after");
        assertEquals(15, Store.select("perm_admingroupperm", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("bizapp", "is not null", null)}, null, -1).size());
        // Called on its own, upgradePreProcess must store a permission upgrade file whose content
        // begins with its version.
        Runner.exec("call", PortalPermItemUpgradeServiceOne.class.getName(), "upgradePreProcess");
        assertTrue(Store.select("perm_upgrade_file", null, null, -1).get(0).getString("content").startsWith("{\"version\":\"20240717\""));
    }

    @Test
    void aCardTitleInBracketsDoesNotStopTheMenuMove() throws Exception {
        // The title holds square brackets and a space, which the rewrite of the config text must
        // leave intact.
        String out = Runner.exec("upgrade", SchemeMarkUpgradeSevice.class.getName(), "--sql", file(".sql", CARD_TABLE
                + "insert into t_bas_cardconfig values (7, 0, '1', '{\"title\":\"[草稿] 用户\",\"0RR1UHBLV8F5\":\"{\\\"cache_sel_menuId\\\":\\\"0RR1UHBLV8F5\\\"}\"}', 8, 'c');"), "after");
        assertTrue(out.contains("success=true"), out);
        String config = column("select fconfig from t_bas_cardconfig").get(0);
        assertTrue(config.contains("\"title\":\"[草稿] 用户\"") && config.contains("\"1UD/N3KKMYB+\":")
                && !config.contains("0RR1UHBLV8F5"), config);
    }
}
