package kd.bos.portal.plugin.pwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;

class DefaultPwdPluginTest extends HostTestSupport {

    private static final String SEED = "{\"host_param\":[{\"key\":\"default_pwd\",\"value\":\"123456\"}],"
            + "\"perm_useradmintags\":[{\"id\":1,\"user\":1,\"admintag\":\"10\"}]}";

    @Test
    void weakPasswordIsRefusedAndTheDefaultCanBeChangedOnlyOnce() throws Exception {
        String out = Runner.exec("form", DefaultPwdPlugin.class.getName(), "--form", "bos_defaultpwd", "--data", file(".json", SEED),
                "open", "op edit", "set default_pwd_encrypt abcdefg1!", "set confirm_pwd_encrypt abcdefg1!", "op savepwd",
                "set default_pwd_encrypt Abcdefg1!", "set confirm_pwd_encrypt Abcdefg1!", "op savepwd", "confirm savepwd Yes", "op edit");
        assertTrue(out.contains("showErrorNotification(\"密码要求最小长度8位，且包含数字、大小写字母、特殊字符。\")"), out);
        assertEquals(1, Store.select("mc_data", null, null, -1).size(), out);
        assertEquals("1login_default_pwd", Store.select("mc_data", null, null, -1).get(0).getString("key"));
        assertTrue(out.endsWith("== op edit\nview: showErrorNotification(\"初始密码仅允许修改一次，无法再次修改。\")\nreturned: OperationResult{success=true}\n"), out);
    }

    @Test
    void onlyTheSuperAdministratorMayOpenIt() throws Exception {
        String out = Runner.exec("form", DefaultPwdPlugin.class.getName(), "--form", "bos_defaultpwd", "--data", file(".json", SEED),
                "--user", "2", "open");
        assertTrue(out.contains("not opened"), out);
    }
}
