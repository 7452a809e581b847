// Stand-in for the host platform: calls to the WeChat Work open API (through HttpClientUtils); the API host is
// the parameter "qywx_url" of the store entity "host_param", by default the public one. An unreachable host
// gives a KDException with code "timed out", an API error one with the API's errcode.
package kd.bos.login.thirdauth.app.tencent;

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

public class WxqyhUtils {
    public static String getQywxhHost(Account account) {
        String url = ParameterService.getDefaultValueByKey("qywx_url");
        return url == null || url.isEmpty() ? "https://qyapi.weixin.qq.com" : url;
    }

    private static JSONObject get(Account account, String path, Map<String, ?> params) {
        try {
            JSONObject json = JSON.parseObject(HttpClientUtils.get(getQywxhHost(account) + path, null, params));
            return json == null ? new JSONObject() : json;
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("timed out", "timed out: " + e));
        }
    }

    private static void check(Map<String, Object> json) {
        Object code = json.get("errcode");
        if (code == null || !"0".equals(String.valueOf(code))) {
            throw new KDException(new ErrorCode(String.valueOf(code), String.valueOf(json.get("errmsg"))));
        }
    }

    public static String getAccessTokenWithException(String corpId, String corpSecret, Account account) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("corpid", corpId);
        params.put("corpsecret", corpSecret);
        JSONObject json = get(account, "/cgi-bin/gettoken", params);
        check(json);
        return json.getString("access_token");
    }

    /** The token, or null when the API refuses it. */
    public static String getAccess_token(String corpId, String corpSecret, Account account) {
        try {
            return getAccessTokenWithException(corpId, corpSecret, account);
        } catch (KDException e) {
            return null;
        }
    }

    /** The API's answer for the code as it came, errors included. */
    public static Map<String, Object> getUserByCodeWithException(String accessToken, String code, Account account) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("access_token", accessToken);
        params.put("code", code);
        return get(account, "/cgi-bin/user/getuserinfo", params);
    }

    public static String getUserIdWithException(Map<String, Object> userInfo) {
        check(userInfo);
        return String.valueOf(userInfo.get("UserId"));
    }
}
