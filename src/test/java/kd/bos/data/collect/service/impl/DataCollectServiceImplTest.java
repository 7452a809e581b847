/*
 * Calls copy with a list of maps and a class name, expecting each map rebuilt as that class. The
 * extra field, which the expected output leaves out, is dropped, and eventName is listed before
 * projectId.
 */
package kd.bos.data.collect.service.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

class DataCollectServiceImplTest extends HostTestSupport {

    @Test
    void copyRebuildsTheRecordsAsTheGivenClass() throws Exception {
        String out = Runner.exec("call", DataCollectServiceImpl.class.getName(), "copy", "--args",
                "[[{\"projectId\":\"portal\",\"eventName\":\"NewPortal_use\",\"extra\":\"x\"}],\"kd.bos.data.collect.model.DataCollect\"]");
        assertTrue(out.contains("returned: [{\"eventName\":\"NewPortal_use\",\"projectId\":\"portal\"}]"), out);
    }
}
