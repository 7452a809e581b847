/*
 * Fetches user-center card data over HTTP GET for the current user: configuration, courses,
 * activities and knowledge. Each card call first gets an access token from
 * getUserCenterAccessToken. That method signs a request with SHAUtils.sha over the client id,
 * secret, uid, product instance code and timestamp. It caches the parsed response per client id
 * plus uid in three concurrent maps holding the response, its lifetime in seconds and the time it
 * was stored. Client id, secret and host come from system properties with NextCloud defaults. They
 * are read at class load and read again by getUserCenterCardInfo and getUsercenterMsgList before
 * any request. Failures are logged and returned as empty or null maps rather than thrown.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.NextCloud;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SHAUtils;
import kd.bos.util.HttpClientUtils;

/**
 * 用户中心小卡片工具类
 */
public class UserCenterCardUtil {

    public static final String PRODINSTCODE = "prodinstcode";

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String CATEGORY_CODE = "category_code";
    public static final String VISIT_SOURCE = "visit_source";

    public static final String CLIENT_ID = "client_id";
    public static final String INST_CODE = "inst_code";
    private static Log logger = LogFactory.getLog(UserCenterCardUtil.class);
    private static final String method = "sha1";
    private static final String categoryCode = "C05";
    private static final String visitSource = "QD017";
    private static final String searchScope="searchScope";
    private static final String allowHtml="true";
    private static final String seriesCode="";
    private static final int isActivityCard = 1;
    private static final String status = "doing";
    /**
     * Keyed by clientId + uid. Each value is the whole parsed token response, not only the token
     * string.
     */
    private static ConcurrentHashMap<String, Map<String , Object>> accessTokenMap =new ConcurrentHashMap<>();
    /**
     * Token lifetime in seconds, taken from the response's expires_in.
     */
    private static ConcurrentHashMap<String, Integer> accessTokenExpiresMap =new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds when the token response was stored. It is compared with the lifetime to
     * decide whether to reuse the token.
     */
    private static ConcurrentHashMap<String, Long> accessTokenTimeMap =new ConcurrentHashMap<>();
    /**
     * These fields are set during class initialisation, after the maps above.
     * getUserCenterCardInfo and getUsercenterMsgList reassign them, so later requests pick up
     * changed system properties.
     */
    private static String clientId = getClientId();
    // 私有化密钥
    private static String clientSecret = getClientSecret();
    //用户中心url
    private static String userCenterHost= getUserCenterHost();

    /**
     * Uses the clientId system property when it is non-empty, otherwise NextCloud.CLIENT_ID.
     */
    private static String getClientId() {
        String cloudId = System.getProperty("clientId");
        if (StringUtils.isEmpty(cloudId)) {
            cloudId = NextCloud.CLIENT_ID;
        }
        return cloudId;
    }

    private static String getClientSecret() {
        String clientSecret = System.getProperty("clientSecret");
        if (StringUtils.isEmpty(clientSecret)) {
            clientSecret = NextCloud.CLIENT_SECRET;
        }
        return clientSecret;
    }

    /**
     * A url property gets a trailing slash if it lacks one, so paths such as clouderp/access_token
     * can be appended directly. The NextCloud.CLOUD_URL default is used unchanged.
     */
    private static String getUserCenterHost() {
        String cloudUrl = System.getProperty("url");
        if (StringUtils.isEmpty(cloudUrl)) {
            cloudUrl = NextCloud.CLOUD_URL;
        } else if (!cloudUrl.endsWith("/")) {
            cloudUrl=cloudUrl+'/';
        }
        return cloudUrl;
    }

    /**
     * 获取用户中心access_token
     * 如果过期，重新获取，ok
     */
    //TODO private
    public static Map<String , Object> getUserCenterAccessToken() {
        // A blank client id, secret, product instance code or host returns an immutable empty map,
        // and so does a missing RequestContext. Callers see such a map as having no data entry.
        String prodInstCode = CloudLadderSkipUtils.getProdInstCode();
        if (StringUtils.isBlank(clientId)) {
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(clientSecret)) {
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(prodInstCode)) {
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(userCenterHost)) {
            return Collections.emptyMap();
        }
        RequestContext requestContext = RequestContext.get();
        if (Objects.isNull(requestContext)) {
            return Collections.emptyMap();
        }
        String uid = requestContext.getUid();
        // The two values are joined with no separator. For example, client id "a" and uid "bc"
        // give the key "abc".
        String key = clientId + uid;
        Integer accessTokenExpires = accessTokenExpiresMap.get(key);
        Long accessTokenTime = accessTokenTimeMap.get(key);
        // Missing entries default to 0, so the freshness test below fails and a new token is
        // requested.
        if (Objects.isNull(accessTokenExpires)) {
            accessTokenExpires = 0;
        }
        if (Objects.isNull(accessTokenTime)) {
            accessTokenTime = 0L;
        }

        long currentTime = System.currentTimeMillis();
        // A cached response is reused only while the elapsed milliseconds stay below expires_in ×
        // 1000. For example, expires_in 7200 stored at time T is reused until T + 7,200,000 ms.
        if (!accessTokenMap.isEmpty() && (currentTime - accessTokenTime) < accessTokenExpires * 1000) {
            return accessTokenMap.get(key);
        }
        // The same timestamp string goes both into the signed text and into the request
        // parameters.
        String timestamp = String.valueOf(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder(clientId);
        sb.append(clientSecret)
                .append(uid)
                .append(prodInstCode)
                .append(timestamp);
        // The signed text is clientId, clientSecret, uid, prodInstCode and timestamp concatenated
        // in that order. Changing the order changes the signature.
        String signature= SHAUtils.sha(sb.toString());

        // get请求参数
        // client_id、method必须，另外多传需要传给用户中心的参数
        Map<String, String> mpHeader = new HashMap<String, String>();
        mpHeader.put(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
        Map<String, Object> mpBody = new HashMap<String, Object>();
        mpBody.put(CLIENT_ID, clientId);
        mpBody.put("uid", uid);
        mpBody.put("prod_inst_code", prodInstCode);
        mpBody.put("timestamp", timestamp);
        mpBody.put("method", method);
        mpBody.put("signiture",signature);
        // access_token URL

        String sURL = userCenterHost  + "clouderp/access_token";

        String accessTokenInfo = "";
        try {
            // Any exception from the HTTP call is logged at info level and yields an empty map.
            accessTokenInfo = HttpClientUtils.get(sURL, mpHeader, mpBody);
        } catch (Exception ex) {
            logger.info("UserCenterCardUtil.getUserCenterAccessToken:",ex);
            return Collections.emptyMap();
        }
        // 处理返回值
        if (StringUtils.isEmpty(accessTokenInfo)) {
            return Collections.emptyMap();
        }
        JSONObject userCenterAccessTokenInfo = null;
        try {
            userCenterAccessTokenInfo = JSON.parseObject(accessTokenInfo);
        } catch (Exception e) {
            logger.info("UserCenterCardUtil.getUserCenterAccessToken.cast",e);
            return Collections.emptyMap();
        }
        // If data is absent or empty, the parsed response is still returned but not cached, so
        // callers receive the payload with no usable token.
        Map<String,Object> data = (Map<String, Object>) userCenterAccessTokenInfo.get("data");
        if (Objects.isNull(data) || data.isEmpty()) {
            return userCenterAccessTokenInfo;
        }
        // The response is cached only when both access_token and expires_in are present.
        // expires_in is cast to Integer before it is stored.
        if (Objects.nonNull(data.get("access_token")) && Objects.nonNull(data.get("expires_in"))) {
            accessTokenMap.put(key, userCenterAccessTokenInfo);
            accessTokenExpiresMap.put(key, (Integer) data.get("expires_in"));
            // The stored time is taken after the request completes, so the lifetime counts from
            // the moment the response arrived.
            accessTokenTimeMap.put(key, System.currentTimeMillis());
        }
        return userCenterAccessTokenInfo;
    }

    /**
     * 用户中心小卡片配置获取
     */
    public static Map<String, Object> getUserCenterCardInfo() {
        // Settings are reloaded before the token step, so both this request and the token request
        // use the current system properties.
        clientId = getClientId();
        clientSecret = getClientSecret();
        userCenterHost = getUserCenterHost();
        Map<String, Object> accessTokenMap = getUserCenterAccessToken();
        // A missing data entry yields a new mutable empty HashMap. This includes the empty map
        // returned when the token request fails.
        Map<String, Object> dataAcessToken = (Map<String, Object>) accessTokenMap.get("data");
        if (Objects.isNull(dataAcessToken)) {
            return new HashMap<>();
        }
        String accessToken = (String) dataAcessToken.get("access_token");
        // 网络URL，以HTTP或HTTPS开头
        String sURL = userCenterHost  + "clouduser/config";
        String userCenterCardInfoRespStr = "";
        // get请求
        Map<String, String> mpHeader = new HashMap<String, String>();
        mpHeader.put(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
        Map<String, Object> mpBody = new HashMap<String, Object>();
        mpBody.put(CLIENT_ID, clientId);
        mpBody.put(CLIENT_SECRET, clientSecret);
        mpBody.put(ACCESS_TOKEN, accessToken);
        Map<String, Object> userCenterCardInfoResp = new HashMap<>();
        try {
            userCenterCardInfoRespStr = HttpClientUtils.get(sURL, mpHeader, mpBody);
            // The response is parsed into a plain Map. Any exception from the request or the parse
            // is logged and an empty HashMap is returned.
            userCenterCardInfoResp = JSON.parseObject(userCenterCardInfoRespStr, Map.class);
            return userCenterCardInfoResp;
        } catch (Exception e) {
            logger.info("getUserCenterCardInfo.error: ", e);
            return userCenterCardInfoResp;
        }
    }

    /**
     * 课程卡片
     */
    public static Map<String, Object> getUserCenterCourse() {
        // Unlike getUserCenterCardInfo, this method returns null when data is missing. It does not
        // reload settings itself; getUsercenterMsgList does that before calling it.
        Map<String, Object> accessTokenMap = getUserCenterAccessToken();
        if (Objects.isNull(accessTokenMap)) {
            return null;
        }
        Map<String, Object> dataAcessToken = (Map<String, Object>) accessTokenMap.get("data");
        if (Objects.isNull(dataAcessToken)) {
            return null;
        }
        // The product instance code is read again here and sent as inst_code.
        String prodInstCode = CloudLadderSkipUtils.getProdInstCode();
        String accessToken = (String) dataAcessToken.get("access_token");
        String sURL = userCenterHost  + "clouduser/course";
        String userCenterCardCourseRespStr = "";
        // get请求
        Map<String, String> mpHeader = new HashMap<String, String>();
        mpHeader.put(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
        Map<String, Object> mpBody = new HashMap<String, Object>();
        mpBody.put(CLIENT_ID, clientId);
        mpBody.put(CLIENT_SECRET, clientSecret);
        mpBody.put(ACCESS_TOKEN, accessToken);
        // The category and visit-source values are fixed constants shared by the course, knowledge
        // and activity requests.
        mpBody.put(CATEGORY_CODE, categoryCode);
        mpBody.put(INST_CODE, prodInstCode);
        mpBody.put(VISIT_SOURCE, visitSource);
        Map<String, Object> userCenterCardCourseResp = new HashMap<>();
        try {
            userCenterCardCourseRespStr = HttpClientUtils.get(sURL, mpHeader, mpBody);
            // On any exception the error is logged and the empty HashMap created above is
            // returned.
            userCenterCardCourseResp = JSON.parseObject(userCenterCardCourseRespStr, Map.class);
            return userCenterCardCourseResp;
        } catch (Exception e) {
            logger.info("getUserCenterKnowledge.error: ", e);
            return userCenterCardCourseResp;
        }
    }

    /**
     * 云问知识卡片
     */
    public static Map<String, Object> getUserCenterKnowledge() {
        Map<String, Object> accessTokenMap = getUserCenterAccessToken();
        if (Objects.isNull(accessTokenMap)) {
            return null;
        }
        Map<String, Object> dataAcessToken = (Map<String, Object>) accessTokenMap.get("data");
        if (Objects.isNull(dataAcessToken)) {
            return null;
        }
        // The product instance code is read again here and sent as inst_code.
        String prodInstCode = CloudLadderSkipUtils.getProdInstCode();

        String accessToken = (String) dataAcessToken.get("access_token");
        String sURL = userCenterHost  + "clouduser/knowledge";
        String userCenterCardKnowledgeRespStr = "";
        // get请求
        Map<String, String> mpHeader = new HashMap<String, String>();
        mpHeader.put(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
        Map<String, Object> mpBody = new HashMap<String, Object>();
        mpBody.put(CLIENT_ID, clientId);
        mpBody.put(CLIENT_SECRET, clientSecret);
        mpBody.put(ACCESS_TOKEN, accessToken);
        mpBody.put(CATEGORY_CODE, categoryCode);
        mpBody.put(VISIT_SOURCE, visitSource);
        mpBody.put(INST_CODE, prodInstCode);
        mpBody.put(searchScope, searchScope);
        // allowHtml is sent as the string "true", not as a boolean.
        mpBody.put("allowHtml", allowHtml);
        Map<String, Object> userCenterCardKnowledgeResp = new HashMap<>();
        try {
            userCenterCardKnowledgeRespStr = HttpClientUtils.get(sURL, mpHeader, mpBody);
            // On any exception the error is logged and the empty HashMap created above is
            // returned.
            userCenterCardKnowledgeResp = JSON.parseObject(userCenterCardKnowledgeRespStr, Map.class);
            return  userCenterCardKnowledgeResp;
        } catch (Exception e) {
            logger.info("getUserCenterKnowledge.error: ", e);
            return userCenterCardKnowledgeResp;
        }
    }

    /**
     * 用户活动卡片
     */
    public static Map<String, Object> getUsercenterActivity() {
        Map<String, Object> accessTokenMap = getUserCenterAccessToken();
        if (Objects.isNull(accessTokenMap)) {
            return null;
        }
        Map<String, Object> dataAcessToken = (Map<String, Object>) accessTokenMap.get("data");
        if (Objects.isNull(dataAcessToken)) {
            return null;
        }
        String prodInstCode = CloudLadderSkipUtils.getProdInstCode();
        String accessToken = (String) dataAcessToken.get("access_token");
        String sURL = userCenterHost  + "clouduser/activity";
        String userCenterCardActivityRespStr = "";
        // get请求
        Map<String, String> mpHeader = new HashMap<String, String>();
        mpHeader.put(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
        Map<String, Object> mpBody = new HashMap<String, Object>();
        mpBody.put(CLIENT_ID, clientId);
        mpBody.put(CLIENT_SECRET, clientSecret);
        mpBody.put(ACCESS_TOKEN, accessToken);
        mpBody.put(CATEGORY_CODE, categoryCode);
        mpBody.put(VISIT_SOURCE, visitSource);
        // isActivityCard is sent as the Integer 1 and status as the string "doing".
        mpBody.put("isActivityCard", isActivityCard);
        mpBody.put("status", status);
        mpBody.put(INST_CODE, prodInstCode);
        Map<String, Object> userCenterCardActivityResp = new HashMap<>();
        try {
            userCenterCardActivityRespStr = HttpClientUtils.get(sURL, mpHeader, mpBody);
            userCenterCardActivityResp = JSON.parseObject(userCenterCardActivityRespStr, Map.class);
            // On any exception the error is logged and the empty HashMap created above is
            // returned.
            return userCenterCardActivityResp;
        } catch (Exception e) {
            logger.info("getUserCenterActivity.error: ", e);
            return userCenterCardActivityResp;
        }
    }

    /**
     * 动态消息(课程、用户活动、云问知识)
     */
    public static Map<String , Object> getUsercenterMsgList(String cardType) {
        // Reloading here makes the card method called below, and its token request, use the
        // current system properties.
        clientId = getClientId();
        clientSecret = getClientSecret();
        userCenterHost = getUserCenterHost();
        Map<String , Object> usercenterRespMap = null;
        // A null cardType makes the string switch throw NullPointerException. An unrecognised type
        // returns null without sending any request.
        switch (cardType){
            // 课程
            case "index_courses":
                usercenterRespMap = getUserCenterCourse();
                break;
            // 用户活动
            case "index_activity":
                usercenterRespMap = getUsercenterActivity();
                break;
            // 云问知识
            case "index_knowledge":
                usercenterRespMap = getUserCenterKnowledge();
                break;
            default:
                break;
        }
        return usercenterRespMap;
    }
}
