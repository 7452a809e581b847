/*
 * Drives the personal settings form plugin in the runner's form mode. Clicking the login-log label
 * must open the login log list as a modal limited to 180 days for the current user. Backing out
 * the privacy policy and confirming must open the logout address and write a sign-out entry to the
 * operation log.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;

class LoginViewUtilsTest extends HostTestSupport {

    /**
     * Shared start of each form-mode command, naming the plugin class and the form it opens on;
     * each test appends data options and steps.
     */
    private static final String[] PERSON_INFO = {"form", "kd.bos.portal.plugin.PersonInformationPlugin", "--form", "bos_personalsettings"};

    @Test
    void loginLogOpensAsASimpleModalListOfTheUsersLastHalfYear() throws Exception {
        // The steps run in order: the form opens, then the label is clicked.
        String out = Runner.exec(concat(PERSON_INFO, "open", "click labelloginlog"));
        assertTrue(out.contains("showForm ListShowParameter{formId=bos_loginloglistf7, showType=Modal, "
                + "customParams={\"limitDate\":\"180\",\"f7Title\":\"登录日志\",\"userId\":\"1\"}, billFormId=bos_login_log_new_f7}"), out);
    }

    @Test
    void signingOutOpensTheLogoutAddressAndLogsIt() throws Exception {
        // Privacy is enabled and user 1 has an accepted policy record; the back-out operation
        // runs, and its confirmation is answered Yes.
        String out = Runner.exec(concat(PERSON_INFO, "--data", file(".json", "{\"host_param\": [{\"key\": \"enablePrivacy\", \"value\": \"true\"}],"
                + "\"bos_user\": [{\"id\": 1, \"name\": \"Admin\"}], \"bos_user_privacy_record\": [{\"id\": 123, \"userid\": {\"id\": 1}, \"opflag\": \"1\","
                + " \"privacypolicyid\": {\"id\": 501, \"type\": \"1\"}}]}"), "open", "op backoutpolicy", "confirm backout_comfirm Yes"));
        assertTrue(out.contains("view: client action openUrl {\"openStyle\":\"0\",\"url\":\"auth/logout.do\"}"), out);
        assertTrue(Store.select("bos_log_operation", null, null, -1).get(0).getString("opname").equals("退出"), out);
    }

    /**
     * Joins the two arrays into a new one with head first; neither input array is changed.
     */
    private static String[] concat(String[] head, String... tail) {
        String[] all = java.util.Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }
}
