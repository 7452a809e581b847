/*
 * Runs SatisfactionCheckJob as a task against a seeded public/common parameter row and checks how
 * the showcontent list changes and whether the job writes anything. It acts when test_plugin_do is
 * the text "true"; a boolean true ends the run with nothing written.
 */
package kd.bos.portal.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class SatisfactionCheckJobTest extends HostTestSupport {
    private static final String JOB = "kd.bos.portal.job.SatisfactionCheckJob";
    /**
     * Seeds the system parameter row whose JSON holds the given showcontent text.
     */
    private static String params(String showcontent) {
        return "insert into t_bas_sysparameter values ('1', 'public/common', '{\"showcontent\": \"" + showcontent + "\"}');";
    }

    @Test
    void runAddsTheSurveyOnceAndMarksItDone() throws Exception {
        String out = Runner.exec("task", JOB, "--sql", file(".sql", params("2,1")),
                "--params", "{\"test_plugin_do\":\"true\"}");
        // The two seeded entries are kept, reordered, and 3 is added after them.
        assertEquals("1,2,3,", SystemParamServiceHelper.getPublicParameter("showcontent"));
        assertTrue(out.contains("db: + t_bas_default_params") && out.contains("fparam_value=test"), out);

        // The second run, with no new seed, writes to neither the database nor the store.
        String again = Runner.exec("task", JOB, "--params", "{\"test_plugin_do\":\"true\"}");
        assertFalse(again.contains("db:") || again.contains("store:"), again);
    }

    @Test
    void blankShowContentBecomesLeadingComma() throws Exception {
        Runner.exec("task", JOB, "--sql", file(".sql", params(" ")),
                "--params", "{\"test_plugin_do\":\"true\"}");
        // A blank value leaves nothing before the comma, unlike the "2,1" case, where the result
        // ends with one.
        assertEquals(",3", SystemParamServiceHelper.getPublicParameter("showcontent"));
    }

    @Test
    void nonTextTestFlagIsSwallowedAndNothingIsSaved() throws Exception {
        String out = Runner.exec("task", JOB, "--sql", file(".sql", params("1")),
                "--params", "{\"test_plugin_do\":true}");
        assertTrue(out.contains("returned: finished"), out);
        assertFalse(out.contains("db:") || out.contains("store:"), out);
    }
}
