package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class PortalSchemeImportExportTest extends HostTestSupport {

    static final String SCHEMES = "{\"bos_user\":[{\"id\":1,\"name\":\"admin\"}],\"portal_scheme\":[{\"id\":1001,\"number\":\"scheme_hr\","
            + "\"name\":{\"zh_CN\":\"人事首页\"},\"schemetype\":\"1\",\"pagetype\":\"main\",\"enable\":\"1\",\"ismultiorg\":\"1\",\"isedit\":true,"
            + "\"layout\":\"[{\\\"i\\\":\\\"2001\\\",\\\"x\\\":0,\\\"y\\\":0,\\\"w\\\":6,\\\"h\\\":1}]\"}],"
            + "\"bos_mainpagecardconfig\":[{\"id\":2001,\"cardid\":\"2001\",\"cardtype\":\"bos_card_quicklaunch\",\"mainpagelayout\":1001,"
            + "\"config\":\"{\\\"cardType\\\":\\\"bos_card_quicklaunch\\\"}\",\"cardtitle\":{\"zh_CN\":\"快速发起\"}}]}";

    static JSONObject taskData() {
        return JSON.parseObject(Store.byPk("sch_task", "task-1").getString("data"));
    }

    static String urlArr(String... nameAndUrl) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < nameAndUrl.length; i += 2) {
            arr.add(new JSONObject().fluentPut(nameAndUrl[i], nameAndUrl[i + 1]));
        }
        return new JSONObject().fluentPut("urlArr", arr.toJSONString()).toJSONString();
    }

    @Test
    void anExportedSchemeImportsBackAndOpensOnTheMainPageWithItsCards() throws Exception {
        Runner.exec("task", PortalSchemeExportTask.class.getName(), "--data", file(".json", SCHEMES), "--form", "portal_scheme", "--ids", "1001");
        String url = taskData().getString("downloadurl");
        assertTrue(url.endsWith("&fId=portal_scheme"), url);
        DB.execute(DBRoute.base, "delete from t_bas_cardconfig_l; delete from t_bas_cardconfig; delete from t_bas_mainpagelayout_l; delete from t_bas_mainpagelayout;");

        String out = Runner.exec("task", PortalSchemeImportTask.class.getName(), "--params", urlArr("a.zip", url, "b.zip", url));
        assertTrue(out.contains("db: + t_bas_mainpagelayout {fid=1001"), out);
        assertEquals("1个方案导入成功，1个方案导入失败。", taskData().getString("message"));
        assertTrue(taskData().getString("detail").contains("人事首页_1.zip已导入，无需重复导入。"), taskData().toString());
        out = Runner.exec("form", kd.bos.portal.pluginnew.common.GridContainerAbstract.class.getName(), "--form", "pc_main_console", "--user", "1",
                "--params", "{\"pageId\":\"root\"}", "open", "callback showAllCardForm");
        assertTrue(out.contains("gridcontainerap.reset(\"[{\"i\":\"2001\""), out);
        assertTrue(out.contains("formId=bos_card_quicklaunch, showType=InContainer, targetKey=gridcontainerap, custParam={\"cardId\":\"2001\""), out);
    }

    @Test
    void aZipThatIsNoExportIsRefused() throws Exception {
        Runner.exec("task", PortalSchemeImportTask.class.getName(), "--params", urlArr("notes.zip", zip("readme.txt", "hello".getBytes())));
        assertEquals("请按照导出文件格式导入。", taskData().getString("failmessage"));
    }

    @Test
    void aSchemeScriptTouchingAnotherTableIsNotRun() throws Exception {
        String sql = "DELETE FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = 7;\nDELETE FROM T_SEC_USER WHERE FID = 7;\n";
        String app = "<DataModel><SqlScript Type=\"KSQL\" Separator=\";\" dbkey=\"basedata\">preinsdata/s.sql</SqlScript></DataModel>";
        String model = "<Package name=\"c\"><ver>1.5.0</ver><app><item name=\"a\" pkname=\"c-a\"/></app></Package>";
        byte[] dm = zipBytes("datamodel/datamodel.xml", model.getBytes(StandardCharsets.UTF_8),
                "datamodel/1.5.0/main/package/a.xml", app.getBytes(StandardCharsets.UTF_8),
                "datamodel/1.5.0/main/package/preinsdata/s.sql", sql.getBytes(StandardCharsets.UTF_8));
        String out = Runner.exec("task", PortalSchemeImportTask.class.getName(), "--params", urlArr("x.zip", zip("dm/x.zip", dm)));
        assertTrue(taskData().getString("detail").contains("x.zip文件不合法，不允许导入。"), out);
        assertTrue(Store.select("host_deploy_log", null, null, -1).isEmpty());
    }

    @Test
    void aCardThatCannotBeWrittenFailsTheImport() throws Exception {
        DB.execute(DBRoute.base, "insert into t_bas_cardconfig (fid) values (2001)");
        byte[] cards = "<Table name=\"t_bas_cardconfig\"><Row><Field name=\"fid\">2001</Field></Row></Table>".getBytes(StandardCharsets.UTF_8);
        Runner.exec("task", PortalSchemeImportTask.class.getName(), "--params", urlArr("x.zip", zip("dm/x.zip", zipBytes("xml/t_bas_cardconfig.xml", cards))));
        assertTrue(taskData().getBooleanValue("fail"), taskData().toString());
    }

    static String zip(String name, byte[] data) throws Exception {
        Path path = Files.createTempFile("scheme", ".zip");
        path.toFile().deleteOnExit();
        Files.write(path, zipBytes(name, data));
        return path.toString();
    }

    static byte[] zipBytes(Object... nameAndData) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameAndData.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) nameAndData[i]));
                out.write((byte[]) nameAndData[i + 1]);
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
