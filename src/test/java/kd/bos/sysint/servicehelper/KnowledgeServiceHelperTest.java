/*
 * Checks the knowledge helper against a local HTTP server and the seeded store. A search must send
 * the keyword, the page and an empty location to the product search path and return the answer
 * unchanged. It must leave allowHtml and lang out when they are not wanted. If the app parameter
 * knowledge_search is false, or the answer is empty, the result must be an error JSON with errcode
 * 1. The new-features update must keep the newest item per app, unless the cache already holds a
 * newer one.
 */
package kd.bos.sysint.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.HostTestSupport;
import host.LocalHttp;
import host.Runner;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.sysint.cache.PortalAppFeaturesCache;
import kd.bos.sysint.servicehelper.dto.KnowledgeSearchParams;

class KnowledgeServiceHelperTest extends HostTestSupport {

    @Test
    void searchSendsTheKeywordToTheProductsSearchAndReturnsTheAnswer() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            // The answer is returned unchanged, so the same JSON text must appear in the call's
            // output.
            http.answer("/product/3/search", "{\"errcode\":0,\"content\":[{\"title\":\"报销单\"}]}");
            String out = Runner.exec("call", KnowledgeServiceHelper.class.getName(), "knowledgeSearch", "--args",
                    "[\"documents\",\"fi\",\"er\",\"er_bill\",\"\",\"\",\"报销\",\"\",2,10,false,\"knowledge\"]");
            assertTrue(out.contains("returned: {\"errcode\":0,\"content\":[{\"title\":\"报销单\"}]}"), out);
            LocalHttp.Request r = http.requests.get(0);
            assertEquals("报销", r.query("text"));
            assertEquals("2", r.query("page"));
            assertEquals("", r.query("location"));
            assertNull(r.query("allowHtml"));
            assertNull(r.query("lang"));
        }
    }

    @Test
    void searchSwitchedOffAnswersAnErrorWithoutAsking() throws Exception {
        // With the app parameter set to false, the search must stop before any request is sent.
        Store.seed("{\"host_appparam\":[{\"key\":\"knowledge_search\",\"value\":false}]}");
        try (LocalHttp http = LocalHttp.start()) {
            JSONObject answer = JSON.parseObject(KnowledgeServiceHelper.knowledgeSearch(new KnowledgeSearchParams()));
            assertEquals("1", answer.getString("errcode"));
            assertTrue(answer.getString("description").contains("未开启"));
            assertTrue(http.requests.isEmpty());
        }
    }

    @Test
    void anEmptyAnswerBecomesAnErrorCode() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            KnowledgeSearchParams params = new KnowledgeSearchParams();
            // No answer is registered, so the reply is empty and the helper turns it into errcode
            // 1 with its own description.
            params.setContent("");
            JSONObject answer = JSON.parseObject(KnowledgeServiceHelper.knowledgeSearch(params));
            assertEquals("1", answer.getString("errcode"));
            assertEquals("获取社区云信息异常。", answer.getString("description"));
        }
    }

    @Test
    void newFeaturesKeepTheNewestItemOfEachApp() throws Exception {
        // An English request context must be sent as en-US in the lang query.
        RequestContext.get().setLang(Lang.en_US);
        // The cached t_gl item has updateTime 900, which is newer than anything the answer gives
        // for t_gl.
        Map<String, String> cached = new HashMap<>();
        cached.put("id", "old-gl");
        cached.put("updateTime", "900");
        new PortalAppFeaturesCache().updateAppFeature("t_gl", cached);
        String app = "{\"code\":\"P\",\"child\":{\"code\":\"D\",\"child\":{\"code\":\"%s\"}}}";
        // For t_er, a (100) loses to b (300); b is a Question, so its time and classifies sit
        // inside its answer object. c has no classifies and belongs to no app. d lists t_ap at the
        // second level and t_gl at the third, with time 500.
        String content = "[{\"id\":\"a\",\"entity-type\":\"Document\",\"title\":\"A\",\"entityUrl\":\"u/a\",\"knowledgeUpdatedAt\":\"100\",\"classifies\":["
                + String.format(app, "t_er") + "]},"
                + "{\"id\":\"b\",\"entity-type\":\"Question\",\"title\":\"B\",\"entityUrl\":\"u/b\",\"answer\":{\"knowledgeUpdatedAt\":\"300\",\"classifies\":["
                + String.format(app, "t_er") + "]}},"
                + "{\"id\":\"c\",\"entity-type\":\"Document\",\"title\":\"C\",\"entityUrl\":\"u/c\",\"knowledgeUpdatedAt\":\"400\"},"
                + "{\"id\":\"d\",\"entity-type\":\"Document\",\"title\":\"D\",\"entityUrl\":\"u/d\",\"knowledgeUpdatedAt\":\"500\",\"classifies\":["
                + "{\"code\":\"P\",\"child\":{\"code\":\"t_ap\"}}," + String.format(app, "t_gl") + "]}]";
        try (LocalHttp http = LocalHttp.start()) {
            http.answer("/product/3/search", "{\"content\":" + content + "}");
            // A single search with the NewFeatures label and the newFeaturesHelp location feeds
            // every app.
            KnowledgeServiceHelper.updateAllAppFeatures();
            LocalHttp.Request r = http.requests.get(0);
            assertEquals("NewFeatures", r.query("label"));
            assertEquals("newFeaturesHelp", r.query("location"));
            assertEquals("en-US", r.query("lang"));
        }
        PortalAppFeaturesCache cache = new PortalAppFeaturesCache();
        // b wins t_er and its entityUrl is stored as url. t_gl keeps old-gl because 900 is newer
        // than 500. t_ap gets nothing, showing that only an app code at the third level counts.
        assertEquals("b", cache.getAppFeatrue("t_er").get("id"));
        assertEquals("u/b", cache.getAppFeatrue("t_er").get("url"));
        assertEquals("old-gl", cache.getAppFeatrue("t_gl").get("id"));
        assertNull(cache.getAppFeatrue("t_ap"));
    }
}
