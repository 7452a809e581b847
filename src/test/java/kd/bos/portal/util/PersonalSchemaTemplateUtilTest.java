/*
 * Tests the round trip between a user's app layout and a diff stored as XML. buildDiffXml compares
 * the user's clouds and apps with the runtime ones and records only the changes.
 * changePersonalSchemaInfoToJsonArray applies such a diff to the runtime apps to give back the
 * layout the user sees. A name in the diff that is not a locale map makes the conversion throw.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.HostTestSupport;
import host.Runner;
import kd.bos.exception.KDBizException;
import kd.bos.portal.model.PersonalSchemaInfo;

class PersonalSchemaTemplateUtilTest extends HostTestSupport {

    /**
     * Runtime apps in two clouds, each cloud a list that starts with its cloud entry and is
     * followed by its apps with cloud id and seq; the single quotes are replaced by double quotes
     * before getPersonalSchemaInfo reads them.
     */
    private static final String APPS = "[[{'id':'C1','iscloud':true,'seq':1,'name':{'zh_CN':'人力云'}},"
            + "{'id':'A1','cloudid':'C1','number':'hr_base','seq':1,'name':{'zh_CN':'基础人事'}},"
            + "{'id':'A2','cloudid':'C1','number':'hr_pay','seq':2,'name':{'zh_CN':'薪酬'}}],"
            + "[{'id':'C2','iscloud':true,'seq':2,'name':{'zh_CN':'财务云'}},"
            + "{'id':'A3','cloudid':'C2','number':'fi_gl','seq':1,'name':{'zh_CN':'总账'}}]]";

    /** The user's layout: the base app renamed and moved behind pay, and the ledger app hidden. */
    private static final String MINE = "[[{'id':'C1','iscloud':true,'seq':1,'name':{'zh_CN':'人力云'}},"
            + "{'id':'A1','cloudid':'C1','number':'hr_base','seq':3,'name':{'zh_CN':'我的人事'}},"
            + "{'id':'A2','cloudid':'C1','number':'hr_pay','seq':2,'name':{'zh_CN':'薪酬'}}],"
            + "[{'id':'C2','iscloud':true,'seq':2,'name':{'zh_CN':'财务云'}}]]";

    @Test
    void theDiffAgainstTheRuntimeAppsGivesBackTheUsersLayout() throws Exception {
        PersonalSchemaTemplateUtil util = new PersonalSchemaTemplateUtil();
        PersonalSchemaInfo base = util.getPersonalSchemaInfo(APPS.replace('\'', '"'));
        PersonalSchemaInfo mine = util.getPersonalSchemaInfo(MINE.replace('\'', '"'));
        String diff = util.buildDiffXml(mine, base, true);
        // The missing ledger app appears as a remove action, and the unchanged pay app produces no
        // element at all.
        assertTrue(diff.contains("oid=\"A3\" action=\"remove\"") && !diff.contains("oid=\"A2\""), diff);

        // The runtime apps and the diff are passed as the two arguments of the conversion.
        String out = Runner.exec("call", PersonalSchemaTemplateUtil.class.getName(), "--args",
                new JSONArray().fluentAdd(JSONArray.parseArray(APPS)).fluentAdd(diff).toJSONString(),
                "changePersonalSchemaInfoToJsonArray");
        // The JSON follows the returned: marker, and 10 is that marker's length.
        JSONArray front = JSONArray.parseArray(out.substring(out.indexOf("returned: ") + 10).trim());
        // the cloud left without apps is not returned; apps come in seq order with the new name
        assertEquals(1, front.size(), out);
        // Index 0 is the cloud entry; in seq order pay (2) comes before the renamed base app (3).
        assertEquals("A2", front.getJSONArray(0).getJSONObject(1).getString("id"));
        assertEquals("我的人事", front.getJSONArray(0).getJSONObject(2).getJSONObject("name").getString("zh_CN"));
    }

    @Test
    void aNameThatIsNoLocaleMapStopsTheConversion() {
        PersonalSchemaTemplateUtil util = new PersonalSchemaTemplateUtil();
        // A diff written by hand in which the app name is plain text instead of a map keyed by
        // locale.
        String diff = "<PersonalSchemaInfo><CloudInfoList><PersonalSchemaCloudInfo oid=\"C1\" action=\"edit\"><AppInfoList>"
                + "<PersonalSchemaAppInfo oid=\"A1\" action=\"edit\"><Name>基础人事</Name></PersonalSchemaAppInfo>"
                + "</AppInfoList></PersonalSchemaCloudInfo></CloudInfoList></PersonalSchemaInfo>";
        KDBizException e = assertThrows(KDBizException.class,
                () -> util.changePersonalSchemaInfoToJsonArray(JSONArray.parseArray(APPS), diff));
        assertEquals("多语言名称或描述转换出错。", e.getMessage());
    }
}
