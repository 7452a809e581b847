/*
 * Sends gray-release app settings to the upgradeGrayStrategy endpoint, and separately asks for the
 * cluster's gray app group. updateGrayAppUserInfo picks one of two map builders by operation type.
 * Both builders produce {accountId, data:[{appIds, appGroup, prodNum, users?}]} from records of
 * "gated_launch_user_app", and return null when given no objects. Every call to MCApiUtil is
 * preceded by genMCHeaders, which requests a fresh token from upgradeLogin.do. Failures reach
 * callers as KDException.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.param.constant.OperationTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

public class GatedLaunchUtils {

    private static Log log = LogFactory.getLog(GatedLaunchUtils.class);


    /**
     * Any exception from building or sending, including a KDException, is rethrown as a new
     * KDException that carries only the message, without the original as cause. A null map, from
     * null or empty input, means nothing is sent.
     */
    public static void updateGrayAppUserInfo(DynamicObject[] dynamicObjects, OperationTypeEnum operationTypeEnum) {
        try {
            Map<String, Object> resultMap;
            // SAVE goes to the single-record builder; every other operation type goes to the batch
            // builder.
            if (operationTypeEnum == OperationTypeEnum.SAVE) {
                resultMap = getAddMap(dynamicObjects);
            } else {
                resultMap = getBatchOperationMap(dynamicObjects, operationTypeEnum);
            }

            if (resultMap != null) {
                invokeUpgradeGrayStrategy(resultMap);
            }
        } catch (Exception e) {
            throw new KDException(e.getMessage());
        }
    }

    private static Map<String, Object> getAddMap(DynamicObject[] dynamicObjects) {
        Map<String, Object> resultMap = new HashMap<>(16);

        if (dynamicObjects != null && dynamicObjects.length > 0) {

            // Records are reloaded by the primary keys of the passed objects, but only index 0 of
            // the result is read. An empty load result makes that access throw, which reaches
            // callers as KDException from updateGrayAppUserInfo.
            List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            DynamicObject[] gateLaunchObjects = loadGateLaunch(ids);

            DynamicObject dynamicObject = gateLaunchObjects[0];
            String appIds = dynamicObject.getString("appids");
            String appGroup = dynamicObject.getString("version");
            String prodNum = dynamicObject.getString("displayprod");

            // "user" is a multi-valued field whose entries hold the referenced user id under
            // "fbasedataid_id".
            DynamicObjectCollection userDynamicObjects = (DynamicObjectCollection) dynamicObject.get("user");
            List<String> userIds = new ArrayList<>(10);
            if (userDynamicObjects != null && userDynamicObjects.size() > 0) {
                for (DynamicObject userDynamicObject : userDynamicObjects) {
                    // Users with a null referenced user id are skipped, and so are users whose id
                    // prints as an empty string.
                    String userId = userDynamicObject.get("fbasedataid_id") == null ? null : userDynamicObject.get("fbasedataid_id").toString();
                    if (StringUtils.isNotEmpty(userId)) {
                        userIds.add(userId);
                    }
                }
            }

            // invokeUpgradeGrayStrategy later adds this same account id a second time, as
            // datacenterId.
            String accountid = RequestContext.get().getAccountId();
            resultMap.put("accountId", accountid);

            List<Map<String, Object>> dataMapList = new ArrayList<>();
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("appIds", appIds);
            dataMap.put("appGroup", appGroup);
            dataMap.put("prodNum", prodNum);

            // With no usable ids the "users" key is left out entirely instead of being sent as an
            // empty list.
            if (!userIds.isEmpty()) {
                dataMap.put("users", userIds);
            }
            dataMapList.add(dataMap);
            resultMap.put("data", dataMapList);
            return resultMap;
        }
        return null;
    }

    private static Map<String, Object> getBatchOperationMap(DynamicObject[] dynamicObjects, OperationTypeEnum operationTypeEnum) {
        Map<String, Object> resultMap = new HashMap<>(16);

        if (dynamicObjects != null && dynamicObjects.length > 0) {

            DynamicObject[] grayApps = null;

            // DELETE reads fields from the passed objects as they are; every other type reloads
            // them by primary key, so objects with no stored record drop out of the request.
            if (operationTypeEnum.name().equals(OperationTypeEnum.DELETE.name())) {
                grayApps = dynamicObjects;
            } else {
                List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                grayApps = loadGateLaunch(ids);
            }

            if (grayApps != null && grayApps.length > 0) {
                List<Map<String, Object>> dataMapList = new ArrayList<>(grayApps.length);

                // One data entry is added per record, in the order of grayApps.
                for (DynamicObject grayApp : grayApps) {

                    String appIds = grayApp.getString("appids");
                    String appGroup = grayApp.getString("version");
                    String prodNum = grayApp.getString("displayprod");

                    // The same account id is written again on each pass; the value from the last
                    // pass is the one kept.
                    String accountid = RequestContext.get().getAccountId();
                    resultMap.put("accountId", accountid);

                    Map<String, Object> dataMap = new HashMap<>(16);
                    dataMap.put("appIds", appIds);
                    dataMap.put("appGroup", appGroup);
                    dataMap.put("prodNum", prodNum);

                    // Only ENABLE attaches users; for any other type the entry carries appIds,
                    // appGroup and prodNum alone.
                    if (operationTypeEnum.name().equals(OperationTypeEnum.ENABLE.name())) {
                        DynamicObjectCollection userDynamicObjects = (DynamicObjectCollection) grayApp.get("user");
                        List<String> userIds = new ArrayList<>(10);
                        if (userDynamicObjects != null && userDynamicObjects.size() > 0) {
                            for (DynamicObject userDynamicObject : userDynamicObjects) {
                                // The id is read as a primitive long and turned into its decimal
                                // text, e.g. 1234 becomes "1234". That text is never empty, so the
                                // check below keeps every entry.
                                String userId = String.valueOf(userDynamicObject.getLong("fbasedataid_id"));
                                if (StringUtils.isNotEmpty(userId)) {
                                    userIds.add(userId);
                                }
                            }

                            if (!userIds.isEmpty()) {
                                dataMap.put("users", userIds);
                            }
                        }
                    }
                    dataMapList.add(dataMap);
                }
                resultMap.put("data", dataMapList);
                return resultMap;
            }
        }
        return null;
    }


    /**
     * Public loader shared by both builders: it loads the six fields from getSelectedFields for
     * records whose id is in the given list.
     */
    public static DynamicObject[] loadGateLaunch(List<Object> ids) {
        return BusinessDataServiceHelper.load("gated_launch_user_app", getSelectedFields(),
                new QFilter[]{new QFilter("id", "in", ids)});
    }


    private static String getSelectedFields() {
        return "id,appids,displayprod,version,user,enable";
    }

    /**
     * A new token is requested each time headers are built. It is placed under both access_token
     * and accessToken, next to api=true.
     */
    private static Map<String, String> genMCHeaders() {
        Map<String, String> headers = new HashMap<>(4);
        String token = getMCToken();
        headers.put("api", "true");
        headers.put("access_token", token);
        headers.put("accessToken", token);

        return headers;
    }

    /**
     * Requests a token from upgradeLogin.do at the URL in the mc.server.url system property. On a
     * non-success state or an IOException, the error is logged together with the raw response
     * text and a KDException is thrown.
     */
    private static String getMCToken() {
        // If the property is unset, string concatenation gives the literal
        // "null/api/upgradeLogin.do".
        String mcUrl = System.getProperty("mc.server.url");
        String api = mcUrl + "/api/upgradeLogin.do";
        Map<String, Object> body = new HashMap<>();
        body.put("accountId", "");
        String resp = "";
        try {
            resp = HttpClientUtils.postjson(api, null, JSON.toJSONString(body));
            JSONObject json = JSON.parseObject(resp);
            String state = json.getString("state");
            if (!"success".equals(state)) {
                // A non-success state is raised as IOException so it goes through the same logging
                // path as transport errors.
                throw new IOException(String.format("%s", json.getString("errorMsg")));
            }
            // The data field is read as text and parsed a second time to reach access_token.
            JSONObject data = JSON.parseObject(json.getString("data"));
            return data.getString("access_token");
        } catch (IOException e) {
            log.error("getMCToken error, resp: {}", resp, e);
        }

        // Only reached after a logged IOException; any other runtime exception from parsing leaves
        // the method unlogged.
        throw new KDException("getMCToken error");
    }

    /**
     * Headers are fetched first, so a token failure stops before the body is changed. datacenterId
     * is then added to the caller's map in place, and the result of the call is discarded.
     */
    private static void invokeUpgradeGrayStrategy(Map<String, Object> body) {
        Map<String, String> headers = genMCHeaders();
        String accountId = RequestContext.get().getAccountId();
        body.put("datacenterId", accountId);
        MCApiUtil.getMCAPIInfo("/kapi/app/mc/upgradeGrayStrategy", true, headers, body);
    }

    /**
     * The cluster name is sent as clusterNumber. A KDException is logged at info and rethrown
     * unchanged; other exceptions pass through without logging.
     */
    public static Object getGrayAppGroup() throws KDException {
        try {
            String clusterName = Instance.getClusterName();
            Map<String, Object> map = new HashMap<>(2);
            map.put("clusterNumber", clusterName);
            return MCApiUtil.getMCAPIInfo("/kapi/app/mc/getGrayAppGroup", true, genMCHeaders(), map);

        } catch (KDException e) {
            log.info("getGrayAppGroup error:", e);
            throw e;
        }
    }
}
