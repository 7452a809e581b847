/*
 * Checks that getCloudUserRelation, called through the host runner with a JSON seed of
 * bos_cloud_user_relation rows and the argument [1], returns only the relations whose user id is
 * 1.
 */
package kd.bos.sysint.servicehelper.service.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class CloudUserRelationServiceImplTest extends HostTestSupport {

    @Test
    void returnsEveryCloudAccountOfTheUserOnly() throws Exception {
        String seed = file(".json", "{\"bos_cloud_user_relation\":["
                + "{\"id\":501,\"registeraccount\":\"13800000001\",\"user\":{\"id\":1},\"uid\":\"c-1\",\"identity\":\"developer\"},"
                + "{\"id\":502,\"registeraccount\":\"a@example.com\",\"user\":{\"id\":1},\"uid\":\"c-2\",\"identity\":\"customer\"},"
                + "{\"id\":503,\"registeraccount\":\"13800000003\",\"user\":{\"id\":2},\"uid\":\"c-3\",\"identity\":\"customer\"}]}");
        // Rows 501 and 502 belong to user 1 and row 503 to user 2, so uids c-1 and c-2 must appear
        // and c-3 must not.
        String out = Runner.exec("call", CloudUserRelationServiceImpl.class.getName(), "getCloudUserRelation", "--data", seed, "--args", "[1]");
        assertTrue(out.contains("\"uid\":\"c-1\"") && out.contains("\"uid\":\"c-2\""), out);
        assertFalse(out.contains("\"uid\":\"c-3\""), out);
    }
}
