/*
 * Seeds the app parameters that switch the setting on and supply several of its values, then calls
 * three checks in one run and reads each result from the output. The setting must read as on. The
 * edition check must still return false. The missing-parameter check must return its failure text.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class YZJSpecialEditionUtilsTest extends HostTestSupport {

    @Test
    void settingIsOnButTheEditionNeedsALicenceAndAMissingParameterIsReported() throws Exception {
        String seed = file(".json", "{\"bos_appparameter\":["
                + "{\"appid\":\"83bfebc8000037ac\",\"orgid\":100000,\"key\":\"isyzjspecialversion\",\"value\":true},"
                + "{\"appid\":\"83bfebc8000037ac\",\"orgid\":100000,\"key\":\"syunzhijiaapphost\",\"value\":\"h\"},"
                + "{\"appid\":\"83bfebc8000037ac\",\"orgid\":100000,\"key\":\"syzjappid\",\"value\":\"a\"},"
                + "{\"appid\":\"83bfebc8000037ac\",\"orgid\":100000,\"key\":\"syzjappsecret\",\"value\":\"s\"},"
                + "{\"appid\":\"83bfebc8000037ac\",\"orgid\":100000,\"key\":\"sconsumerkey\",\"value\":\"k\"}]}");
        // The three calls share the seeded data, and the output prints each call's header followed
        // by its returned value.
        String out = Runner.exec("call", YZJSpecialEditionUtils.class.getName(), "--data", seed,
                "isOpenYunzhiJiaSetting", "isYunZhiJiaEdition", "isMissYzjParams");
        assertTrue(out.contains("== call isOpenYunzhiJiaSetting\nreturned: true"), out);
        assertTrue(out.contains("== call isYunZhiJiaEdition\nreturned: false"), out);
        assertTrue(out.contains("== call isMissYzjParams\nreturned: 打开失败"), out);
    }
}
