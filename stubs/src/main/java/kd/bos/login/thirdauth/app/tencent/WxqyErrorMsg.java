// Stand-in for the host platform: the text shown for an error code returned by the WeChat-Work open API.
package kd.bos.login.thirdauth.app.tencent;

public class WxqyErrorMsg {
    public static String getCodeMsg(String code) {
        return "WeChat-Work error " + code;
    }
}
