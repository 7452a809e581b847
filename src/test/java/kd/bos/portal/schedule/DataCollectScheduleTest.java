/*
 * Runs DataCollectSchedule against a local HTTP server and reads back what was posted. The Usage
 * plug-in builds records from static settings: forms batch records, then one summary record when
 * summary is set. The tests check that records are posted in groups of at most twenty, and that
 * nothing is posted when nothing is collected. The static settings are shared across tests, so
 * reset clears them after each test.
 */
package kd.bos.portal.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import host.HostTestSupport;
import host.LocalHttp;
import host.Runner;
import kd.bos.portal.datalog.service.IDataCollectService;

public class DataCollectScheduleTest extends HostTestSupport {

    /** Collects FORMS batch records and, when SUMMARY, one more. */
    public static class Usage implements IDataCollectService {
        /**
         * Number of batch records, named f1 up to f followed by this number.
         */
        static int forms;
        static boolean summary;

        @Override
        public List<Map<String, Object>> collectBatchData() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 1; i <= forms; i++) {
                Map<String, Object> m = new HashMap<>();
                m.put("form", "f" + i);
                list.add(m);
            }
            return list;
        }

        @Override
        public Map<String, Object> collectData() {
            Map<String, Object> m = new HashMap<>();
            // With summary off the map stays empty. The twenty-record test shows that this empty
            // map adds no record to the posts.
            if (summary) {
                m.put("summary", forms);
            }
            return m;
        }
    }

    /** A plug-in whose collection fails. */
    public static class Broken implements IDataCollectService {
        /**
         * Throws from collectBatchData and overrides no other method.
         */
        @Override
        public List<Map<String, Object>> collectBatchData() {
            throw new IllegalStateException("no table");
        }
    }

    @AfterEach
    void reset() {
        Usage.forms = 0;
        Usage.summary = false;
    }

    /**
     * Parses each recorded request body as a JSON array, one array per batch, in request order.
     */
    private static List<JSONArray> posts(LocalHttp http) {
        List<JSONArray> posts = new ArrayList<>();
        http.requests.forEach(r -> posts.add(JSON.parseArray(r.bodyText())));
        return posts;
    }

    @Test
    void reportsEveryCollectedRecordInBatchesOfTwenty() throws Exception {
        // 25 batch records plus the summary make 26: 20 go in the first post and 6 in the second,
        // with the summary last at index 5 carrying 25. Each record nests its data under cusData
        // beside tenant_id, and the request carries store=server_beacon.
        Usage.forms = 25;
        Usage.summary = true;
        try (LocalHttp http = LocalHttp.start()) {
            http.answer("/laddercs/ladderlog", "{\"errcode\":0}");
            String out = Runner.exec("task", DataCollectSchedule.class.getName());
            assertTrue(out.contains("returned: finished"), out);
            List<JSONArray> posts = posts(http);
            assertEquals(2, posts.size());
            assertEquals(20, posts.get(0).size());
            assertEquals(6, posts.get(1).size());
            assertEquals("f1", posts.get(0).getJSONObject(0).getJSONObject("cusData").getString("form"));
            assertEquals(25, posts.get(1).getJSONObject(5).getJSONObject("cusData").getIntValue("summary"));
            assertEquals("tenant", posts.get(0).getJSONObject(0).getString("tenant_id"));
            assertEquals("server_beacon", http.requests.get(0).query("store"));
        }
    }

    @Test
    void exactlyTwentyRecordsGoInOneBatch() throws Exception {
        Usage.forms = 20;
        try (LocalHttp http = LocalHttp.start()) {
            // Calls execute directly, with no context and an empty parameter map, instead of going
            // through Runner.
            new DataCollectSchedule().execute(null, new HashMap<>());
            List<JSONArray> posts = posts(http);
            assertEquals(1, posts.size());
            assertEquals(20, posts.get(0).size());
        }
    }

    @Test
    void nothingCollectedMeansNoCall() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            // With zero forms and no summary nothing is collected, so no request is sent.
            new DataCollectSchedule().execute(null, new HashMap<>());
            assertTrue(http.requests.isEmpty());
        }
    }
}
