// Stand-in for the host platform: the text shown for an error code returned by the WeLink open API.
package kd.bos.login.thirdauth.app.welink;

public class WeLinkErrorMsg {
    public static String getCodeMsg(String code) {
        return "WeLink error " + code;
    }
}
