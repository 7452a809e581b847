/*
 * Opens sys_login_config with TenantLoginConfigPlugin over a seeded tenant and checks how login
 * settings and uploaded zips are validated and written to host_mc_data and host_mc_webclient.
 * Uploads are zips built in memory and placed in the temp file cache. A successful save writes the
 * settings under _tenant_login_config_values_ and the files under _tenant_login_config_files_,
 * which mc reads back. Saving needs the seeded permission row of user 1 on app1 and a developer id
 * from host_isv.
 */
package kd.bos.portal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class TenantLoginConfigPluginTest extends HostTestSupport {

    /**
     * The account allows user source types 1 and 2 while the stored default is 9, and the stored
     * tenant values set hiddenresetpwd to true.
     */
    private static final String SEED = """
        {"host_account": [{"id": 1, "accountid": "1", "tenantid": "tenant", "usersourcetype": "[1,2]"}],
         "host_mc_data": [{"id": 3, "tenant": "tenant", "key": "_tenant_login_config_values_",
           "value": "{\\"tabword\\":\\"[zh_CN=员工登录, en_US=Staff]\\",\\"defaultusersourcetype\\":\\"9\\",\\"hiddenresetpwd\\":\\"true\\"}"}],
         "perm_userperm": [{"id": 5, "user": 1, "bizapp": "app1", "entity": "sys_login_config", "permitem": "0=KX5+QVF5+R"}],
         "host_isv": [{"id": 6, "isvid": "acme"}]}
        """;

    /**
     * Points file storage at a fresh temporary directory and sets the attachment server URL that
     * the saved fileServerUrl starts with; both are cleared after each test.
     */
    @BeforeEach
    void files() throws IOException {
        System.setProperty("host.file.root", Files.createTempDirectory("files").toString());
        System.setProperty("attachmentServer.url", "http://files.example.com/fs/");
    }

    @AfterEach
    void clearFiles() {
        System.clearProperty("host.file.root");
        System.clearProperty("attachmentServer.url");
    }

    /**
     * Each entry's content is its own name, so only the names matter to the checks. The bytes are
     * kept in the temp file cache with a lifetime of 600, and the returned URL is what an upload
     * step sends.
     */
    private static String zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("custom.zip", bytes.toByteArray(), 600);
    }

    /**
     * Builds an upload step for one panel with a single custom.zip item.
     */
    private static String upload(String panel, String uid, String url) {
        return "upload " + panel + " [{\"uid\":\"" + uid + "\",\"name\":\"custom.zip\",\"url\":\"" + url + "\"}]";
    }

    @Test
    void settingsAndUploadedFilesAreWrittenOnSave() throws Exception {
        String out = Runner.exec("form", TenantLoginConfigPlugin.class.getName(), "--form", "sys_login_config",
                "--data", file(".json", SEED), "--params", "{\"appId\":\"app1\"}", "open",
                "set welcomemsg {\"zh_CN\":\"欢迎\",\"en_US\":\"Welcome\"}", "set hiddenresetpwd false",
                upload("filepanel", "u1", zip("index.js", "index_m.js", "css/a.css")), "click save");
        // The stored default 9 is not among the account's types, so the field is set to 2.
        assertTrue(out.contains("view: defaultusersourcetype.setComboItems([1:云账号, 2:系统用户])"), out);
        assertTrue(out.contains("model: defaultusersourcetype = \"2\""), out);
        assertTrue(out.contains("view: showSuccessNotification(\"保存成功。\")"), out);
        JSONObject values = JSON.parseObject(mc("_tenant_login_config_values_"));
        // The multilingual value is stored in its map text form, with en_US first.
        assertEquals("[en_US=Welcome, zh_CN=欢迎]", values.getString("welcomemsg"));
        assertEquals("false", values.getString("hiddenresetpwd"));
        // The attachment URL is followed by /tenant/1/ with each slash encoded as %2F.
        assertTrue(mc("_tenant_login_config_files_").contains("\"fileServerUrl\":\"http://files.example.com/fs%2Ftenant%2F1%2F"), mc("_tenant_login_config_files_"));
        DynamicObject webClient = Store.select("host_mc_webclient", null, null, -1).get(0);
        assertEquals("acme", webClient.getString("isv"));
        assertEquals("globalfiles", JSON.parseArray(webClient.getString("files")).getJSONObject(0).getString("destPath"));
    }

    @Test
    void wrongZipsAreRefusedAndSavingNeedsPermissionAndADeveloperId() throws Exception {
        // Drops host_isv from the seed. The match depends on the text block leaving exactly one
        // space before "host_isv"; otherwise nothing is removed and the save would not fail for
        // the developer id.
        String noIsv = SEED.replace(",\n \"host_isv\": [{\"id\": 6, \"isvid\": \"acme\"}]", "");
        // filepanel u1 holds setup.exe and iconfontpanel u2 has no font directory. The two
        // loginpagefilepanel zips hit the entry file and file type checks, and only filepanel u4
        // passes.
        String out = Runner.exec("form", TenantLoginConfigPlugin.class.getName(), "--form", "sys_login_config",
                "--data", file(".json", noIsv), "--params", "{\"appId\":\"app1\"}", "open",
                upload("filepanel", "u1", zip("main.js", "setup.exe")), upload("iconfontpanel", "u2", zip("index.js")),
                upload("loginpagefilepanel", "u3", zip("login_index.js")), upload("loginpagefilepanel", "u5", zip("login_index.js", "login_index_m.js", "setup.exe")),
                upload("filepanel", "u4", zip("index.js", "index_m.js")),
                "click save");
        assertTrue(out.contains("view: filepanel.upload cancelled: 上传的压缩包存在非法文件类型（setup.exe）"), out);
        assertTrue(out.contains("view: iconfontpanel.upload cancelled: 压缩文件根目录下需要包含font目录。"), out);
        assertTrue(out.contains("view: loginpagefilepanel.upload cancelled: 上传的压缩包根目录没有login_index.js或login_index_m.js入口文件"), out);
        assertTrue(out.contains("view: loginpagefilepanel.upload cancelled: 上传的压缩包存在非法文件类型（setup.exe）"), out);
        assertTrue(out.contains("view: showMessage(\"保存失败。\", \"开发商标识为空，保存失败。"), out);
        // The refused save writes no files entry.
        assertNull(mc("_tenant_login_config_files_"));
        // User 2 has no permission row, so the save is refused and nothing is written.
        String denied = Runner.exec("form", TenantLoginConfigPlugin.class.getName(), "--form", "sys_login_config", "--user", "2",
                "--data", file(".json", SEED), "--params", "{\"appId\":\"app1\"}", "open", "click save");
        assertTrue(denied.contains("showErrorNotification(\"无“登录页配置”的“保存”权限，请联系管理员。\")"), denied);
        assertFalse(denied.contains("保存成功"), denied);
    }

    @Test
    void theAccountSettingWithoutARowFallsBackToTheTenantValues() throws Exception {
        // With the data center login page property on and no account-level row, the tenant's
        // stored hiddenresetpwd of true is still shown.
        System.setProperty("enable_dataCenter_loginPage", "true");
        try {
            String out = Runner.exec("form", TenantLoginConfigPlugin.class.getName(), "--form", "sys_login_config",
                    "--data", file(".json", SEED), "--params", "{\"appId\":\"app1\"}", "open");
            assertTrue(out.contains("model: hiddenresetpwd = true"), out);
        } finally {
            System.clearProperty("enable_dataCenter_loginPage");
        }
    }

    /**
     * Returns the value of the first host_mc_data row with the given key, or null when no row has
     * it.
     */
    private static String mc(String key) {
        DynamicObject row = Store.select("host_mc_data", new QFilter[]{new QFilter("key", "=", key)}, null, 1).stream().findFirst().orElse(null);
        return row == null ? null : row.getString("value");
    }
}
