/*
 * Runs the privacy statement save and delete operations through the host runner against a seeded
 * store and checks what each one accepts or refuses. The seed holds two zh_CN statements (v1.0,
 * v2.0) and one en_US statement (v9.0), so a zh_CN save is compared only with v2.0. One history
 * row ties user 2 to statement 301. Each save sends rows built by row and then counts the stored
 * statements: four means the row was written, three means nothing was.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;

class PrivacyStatementOperationsTest extends HostTestSupport {

    private static final String SEED = "{\"privacystatement\": ["
            + "{\"id\": 301, \"version\": \"v1.0\", \"usescope\": \"1\", \"locale\": {\"id\": 1, \"number\": \"zh_CN\"}, \"country\": 0},"
            + "{\"id\": 302, \"version\": \"v2.0\", \"usescope\": \"1\", \"locale\": {\"id\": 1, \"number\": \"zh_CN\"}, \"country\": 0},"
            + "{\"id\": 303, \"version\": \"v9.0\", \"usescope\": \"1\", \"locale\": {\"id\": 2, \"number\": \"en_US\"}, \"country\": 0}],"
            + "\"userprivacystmthistory\": [{\"id\": 451, \"user\": {\"id\": 2}, \"isagree\": \"0\", \"privacystmt\": {\"id\": 301}}]}";

    /**
     * Builds a one-row JSON array for a zh_CN statement. Its only ']' is the closing one, and
     * everyRowOfASaveIsChecked relies on that when it joins two rows.
     */
    private static String row(String version) {
        return "[{\"number\": \"PS-9\", \"version\": \"" + version + "\", \"usescope\": \"1\", \"locale\": {\"id\": 1, \"number\": \"zh_CN\"}, \"country\": 0}]";
    }

    /** Runs the save operation over the seed with the given rows. */
    private static String save(String rows) throws Exception {
        return Runner.exec("op", PrivacyStatementSavePlugin.class.getName(), "--data", file(".json", SEED),
                "--entity", "privacystatement", "--rows", rows);
    }

    @Test
    void saveTakesAVersionAboveTheOthersOfTheSameLanguage() throws Exception {
        // v2.1 passes although it is below the en_US v9.0, because only versions of the same
        // language are compared.
        String out = save(row("v2.1"));
        assertTrue(out.contains("returned: success"), out);
        assertEquals(4, Store.select("privacystatement", null, null, -1).size());
    }

    @Test
    void saveTakesAVersionWithSeveralLeadingVs() throws Exception {
        String out = save(row("vv2.5"));
        assertTrue(out.contains("returned: success"), out);
        assertEquals(4, Store.select("privacystatement", null, null, -1).size());
    }

    @Test
    void saveRefusesAVersionNotAboveTheHighestOne() throws Exception {
        // A version equal to the highest zh_CN one is refused, not just a lower one, and nothing
        // is stored.
        String out = save(row("v2.0"));
        assertTrue(out.contains("新版本号需要大于历史版本：v2.0。"), out);
        assertEquals(3, Store.select("privacystatement", null, null, -1).size());
    }

    @Test
    void saveRefusesAVersionThatIsNotALowerCaseV() throws Exception {
        String out = save(row("V3.0"));
        assertTrue(out.contains("版本格式要求"), out);
    }

    @Test
    void everyRowOfASaveIsChecked() throws Exception {
        // Replacing the closing ']' and dropping the second array's '[' gives one array of two
        // rows. '2.5' lacks the leading v and 'v1.5' is below v2.0, so both errors must appear and
        // neither row is stored.
        String rows = row("2.5").replace("]", "," + row("v1.5").substring(1));
        String out = save(rows);
        assertTrue(out.contains("版本格式要求") && out.contains("新版本号需要大于历史版本：v2.0。"), out);
        assertEquals(3, Store.select("privacystatement", null, null, -1).size());
    }

    @Test
    void aStatementSignedOnlyInTheHistoryCannotBeDeleted() throws Exception {
        // History row 451 points at 301 with isagree "0", yet 301 is refused while 302, which has
        // no history, is deleted in the same call.
        String out = Runner.exec("op", PrivacyStatementCheckSignPlugin.class.getName(), "--data", file(".json", SEED),
                "--entity", "privacystatement", "--op", "delete", "--ids", "301,302");
        assertTrue(out.contains("validation: data 301: 操作失败，隐私声明已经签署。"), out);
        assertNotNull(Store.byPk("privacystatement", 301));
        assertNull(Store.byPk("privacystatement", 302));
    }
}
