// Stand-in for the host platform: checks a mobile number, either 11 digits starting with 1 or
// "+code-number" (5 to 14 digits; 11 starting with 1 for code 86), and gives its stored form.
package kd.bos.permission.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

public class PhoneValidator {
    private static final Pattern MAINLAND = Pattern.compile("1\\d{10}");
    private static final Pattern WITH_CODE = Pattern.compile("\\+?(\\d{1,4})-(\\d{5,14})");

    private String errorMsg;
    private String formattedPhone;

    public PhoneValidator(String phone, boolean allowEmpty) {
        String p = phone == null ? "" : phone.replace(" ", "");
        if (p.isEmpty() && allowEmpty) {
            formattedPhone = p;
            return;
        }
        Matcher m = WITH_CODE.matcher(p);
        if (MAINLAND.matcher(p).matches()) {
            formattedPhone = p;
        } else if (m.matches() && (!"86".equals(m.group(1)) || MAINLAND.matcher(m.group(2)).matches())) {
            formattedPhone = "+" + m.group(1) + "-" + m.group(2);
        } else {
            errorMsg = ResManager.loadKDString("手机号格式不正确。", "PhoneValidator_0", "bos-permission-business");
        }
    }

    /** Null when the number is valid. */
    public String getErrorMsg() {
        return errorMsg;
    }

    public String getFormattedPhone() {
        return formattedPhone;
    }
}
