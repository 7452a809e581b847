// Stand-in for the host platform: the text shown for an error code returned by the DingTalk open API.
package kd.bos.login.thirdauth.app.dingding;

public class DDErrorMsg {
    public static String getCodeMsg(String code) {
        return "DingTalk error " + code;
    }
}
