/*
 * Drives the portal-scheme export and import progress forms, and the click handler of a background
 * scheme task, through the test host, then reads the host's printed trace of view, model and task
 * calls. exportProgress puts a fixed head of arguments before the steps each test passes: the
 * export form, the scheme seed data, the export parameters and a parent list page. Every export
 * test therefore starts from the same list selection. The import and task tests call Runner.exec
 * directly with their own parameters and borrow the scheme data and zip helpers of
 * PortalSchemeImportExportTest.
 */
package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class PortalSchemeProgressTest extends HostTestSupport {

    /**
     * Parent list page list-1 with one selected row, 1001. EXPORT names it again through
     * parentPageId, and that page is where an export moved to the background must deliver its
     * download.
     */
    private static final String LIST = "{\"list-1\":{\"formId\":\"bos_list\",\"billFormId\":\"portal_scheme\",\"selected\":[1001]}}";
    private static final String EXPORT = "{\"entitynumber\":\"portal_scheme\",\"entityname\":\"首页方案\",\"parentPageId\":\"list-1\"}";

    /**
     * The steps are appended after the fixed head in the order given, so each "progress
     * progressbarap" is one tick of the progress bar, run in turn.
     */
    private static String exportProgress(String... steps) throws Exception {
        String[] head = {"form", PortalSchemeExpProgressPlugin.class.getName(), "--form", "bos_portal_schexpprogress",
                "--data", file(".json", PortalSchemeImportExportTest.SCHEMES),
                "--params", EXPORT, "--pages", LIST};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.exec(args);
    }

    @Test
    void theExportIsDispatchedOnTheFirstTickAndDownloadedAfterItEnded() throws Exception {
        // Three ticks. The first schedules PortalSchemeExportTask, a later one sets the total to 1
        // and returns 99, and the last starts the download and returns 100.
        String out = exportProgress("progress progressbarap", "progress progressbarap", "progress progressbarap");
        assertTrue(out.contains("taskclassname=kd.bos.portal.pluginnew.PortalSchemeExportTask, status=SCHEDULED"), out);
        assertTrue(out.contains("view: total.setText(\"1\")") && out.contains("returned: progress 99"), out);
        assertTrue(out.contains("view: download(\"tempfile/download.do") && out.contains("returned: progress 100"), out);
    }

    @Test
    void anExportMovedToTheBackgroundIsDownloadedOnTheListThatStartedIt() throws Exception {
        // After one tick the export is sent to the background and the close confirmation is
        // answered Yes. The download then appears on page list-1 rather than on the progress view.
        String out = exportProgress("progress progressbarap", "click tobackgroud", "confirm CLOSE_CONFIRMED_TOBACKGROUND Yes");
        assertTrue(out.contains("page list-1: download(\"tempfile/download.do"), out);
    }

    @Test
    void aFailedImportIsReportedOnTheParentAndTheProgressCloses() throws Exception {
        // urlArr is a JSON string nested inside the params JSON, hence the double escaping. The
        // zip holds only readme.txt and not the export layout, so the second tick reports the
        // format error and closes the view.
        String out = Runner.exec("form", PortalSchemeImpProgressPlugin.class.getName(), "--form", "bos_portal_schimpprogress",
                "--params", "{\"entitynumber\":\"portal_scheme\",\"entityname\":\"首页方案\",\"parentPageId\":\"list-1\","
                        + "\"urlArr\":\"[{\\\"x.zip\\\":\\\"" + PortalSchemeImportExportTest.zip("readme.txt", new byte[]{1}) + "\\\"}]\"}",
                "progress progressbarap", "progress progressbarap");
        assertTrue(out.contains("showErrorNotification(\"请按照导出文件格式导入。\")"), out);
        assertTrue(out.contains("view: close()"), out);
    }

    @Test
    void clickingTheTaskShowsItsProgressWhileRunningAndItsResultAfterwards() throws Exception {
        // Click, run, click. The first click opens the import progress form while the task is
        // pending. Run executes PortalSchemeImportTask without an uploaded file, so it fails with
        // the upload prompt. The second click shows that result and clears the task from the list.
        String out = Runner.exec("task", PortalSchemeTaskClick.class.getName(), "--job", PortalSchemeImportTask.class.getName(),
                "--params", "{\"progressType\":\"import\"}", "click", "run", "click");
        assertTrue(out.contains("showForm FormShowParameter{formId=bos_portal_schimpprogress"), out);
        assertTrue(out.contains("showErrMessage(\"请先上传首页方案文件。\", \"\")"), out);
        assertTrue(out.contains("returned: task cleared from the list"), out);
    }

    @Test
    void theResultOfAnImportStartedFromTheMainPageIsShownThere() throws Exception {
        // Builds a datamodel zip holding a package index, one app file naming an SQL script, and
        // that script, then nests it under dm/ in the uploaded zip. The task reports one failed
        // scheme, and clicking it clears the task.
        String app = "<DataModel><SqlScript Type=\"KSQL\" Separator=\";\" dbkey=\"basedata\">preinsdata/s.sql</SqlScript></DataModel>";
        String model = "<Package name=\"c\"><ver>1.5.0</ver><app><item name=\"a\" pkname=\"c-a\"/></app></Package>";
        byte[] dm = PortalSchemeImportExportTest.zipBytes("datamodel/datamodel.xml", model.getBytes(StandardCharsets.UTF_8),
                "datamodel/1.5.0/main/package/a.xml", app.getBytes(StandardCharsets.UTF_8),
                "datamodel/1.5.0/main/package/preinsdata/s.sql", "DELETE FROM T_SEC_USER WHERE FID = 7;\n".getBytes(StandardCharsets.UTF_8));
        String out = Runner.exec("task", PortalSchemeTaskClick.class.getName(), "--job", PortalSchemeImportTask.class.getName(),
                "--params", PortalSchemeImportExportTest.urlArr("x.zip", PortalSchemeImportExportTest.zip("dm/x.zip", dm)), "run", "click");
        assertTrue(out.contains("showMessage(\"1个方案导入失败。\""), out);
        assertTrue(out.contains("returned: task cleared from the list"), out);
    }
}
