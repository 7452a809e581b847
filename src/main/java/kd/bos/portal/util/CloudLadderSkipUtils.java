/*
 * Requests a sign-on token from an operations service by posting, as JSON, the licence's product
 * instance code, the current user's phone and the request's tenant and account ids. The service
 * address comes from a system property and is made to end with a slash. An empty reply, or an IO
 * or runtime error while sending or parsing, yields null.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 跳转云梯（运维服务）：按产品实例编码和当前用户手机号向运维服务申请免登令牌
 */
public class CloudLadderSkipUtils {

    private static final Log logger = LogFactory.getLog(CloudLadderSkipUtils.class);

    /**
     * 运维服务地址（系统参数）
     */
    private static final String OPS_SERVER_URL = "ops.server.url";

    /**
     * 运维服务地址，以"/"结尾；未配置时为空串
     */
    public static String getOPSUrl() {
        String url = System.getProperty(OPS_SERVER_URL);
        if (StringUtils.isBlank(url)) {
            // An unset or blank property gives an empty base, so the auth URL becomes the bare
            // relative path.
            return "";
        }
        // A slash is appended only when missing, so the path joined in cloudLadderAuth is neither
        // doubled nor run together.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * 许可中的产品实例编码，无许可时为null
     */
    public static String getProdInstCode() {
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        return productInfo == null ? null : productInfo.get("prodInstCode");
    }

    /**
     * 当前用户的手机号
     */
    public static String getOPSPhone() {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user", "phone");
        return user == null ? null : user.getString("phone");
    }

    /**
     * 向运维服务申请令牌，返回运维服务的应答（msg、error、token）；请求失败时返回null
     */
    public static Map<String, Object> cloudLadderAuth() {
        Map<String, Object> body = new HashMap<>(4);
        // Without licence info or a user phone, the map simply holds null for those entries.
        body.put("prodInstCode", getProdInstCode());
        body.put("uniqueId", getOPSPhone());
        body.put("tenantId", RequestContext.get().getTenantId());
        body.put("accountId", RequestContext.get().getAccountId());
        try {
            String resp = HttpClientUtils.postjson(getOPSUrl() + "boss/open/auth", null, JSON.toJSONString(body));
            if (StringUtils.isBlank(resp)) {
                return null;
            }
            return JSON.parseObject(resp, Map.class);
        } catch (IOException | RuntimeException e) {
            logger.info("cloudLadderAuth error", e);
            return null;
        }
    }
}
