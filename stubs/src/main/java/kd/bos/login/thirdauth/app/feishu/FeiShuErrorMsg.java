// Stand-in for the host platform: the text shown for an error code returned by the FeiShu open API.
package kd.bos.login.thirdauth.app.feishu;

public class FeiShuErrorMsg {
    public static String getCodeMsg(String code) {
        return "FeiShu error " + code;
    }
}
