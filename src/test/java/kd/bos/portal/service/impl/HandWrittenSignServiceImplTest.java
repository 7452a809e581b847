/*
 * Checks that saving a handwritten sign for a user who already has one updates that row, that
 * another user's save adds a row, and that the sign can be read back by user id.
 */
package kd.bos.portal.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;

class HandWrittenSignServiceImplTest extends HostTestSupport {

    @Test
    void keepsOneSignPerUser() throws Exception {
        String seed = file(".json", "{\"bos_handwritten_sign\":[{\"id\":5,\"user\":1001,\"handwrittensign\":\"old\"}]}");
        // The arguments are the user id and the sign content.
        String out = Runner.exec("call", HandWrittenSignServiceImpl.class.getName(), "--data", seed, "--args", "[1001,\"new\"]", "save");
        assertTrue(out.contains("store: updated bos_handwritten_sign"), out);
        new HandWrittenSignServiceImpl().save(1002L, "other");
        // One row per user: the row for 1001 was updated and a row for 1002 was added.
        assertEquals(2, Store.select("bos_handwritten_sign", null, null, -1).size());
        assertEquals("new", new HandWrittenSignServiceImpl().getHandWrittenSign(1001L));
    }
}
