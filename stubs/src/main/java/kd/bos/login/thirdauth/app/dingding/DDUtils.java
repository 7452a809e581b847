// Stand-in for the host platform: calls to the DingTalk open API (through HttpClientUtils); the API host is the
// parameter "dingding_url" of the store entity "host_param", by default the public one. An unreachable host
// gives a KDException with code "timed out", an API error one with the API's errcode.
package kd.bos.login.thirdauth.app.dingding;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.parameter.ParameterService;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.HttpClientUtils;

public class DDUtils {
    public static String getDDHost(Account account, String tenantId) {
        String url = ParameterService.getDefaultValueByKey("dingding_url");
        return url == null || url.isEmpty() ? "https://oapi.dingtalk.com" : url;
    }

    private static JSONObject call(Account account, String path, Map<String, ?> params) {
        String resp;
        try {
            resp = HttpClientUtils.get(getDDHost(account, account == null ? null : account.getTenantId()) + path, null, params);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("timed out", "timed out: " + e));
        }
        JSONObject json = JSON.parseObject(resp);
        if (json == null || json.getIntValue("errcode") != 0) {
            String code = json == null ? "empty" : json.getString("errcode");
            throw new KDException(new ErrorCode(code, json == null ? "empty response" : json.getString("errmsg")));
        }
        return json;
    }

    public static String getAccess_token(String appKey, String appSecret, Account account) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("appkey", appKey);
        params.put("appsecret", appSecret);
        return call(account, "/gettoken", params).getString("access_token");
    }

    public static String getUserId(String accessToken, String code, Account account) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("access_token", accessToken);
        params.put("code", code);
        return call(account, "/user/getuserinfo", params).getString("userid");
    }
}
