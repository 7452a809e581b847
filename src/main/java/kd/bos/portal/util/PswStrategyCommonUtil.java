/*
 * Checks a new password against a password strategy and reports the first rule it breaks.
 * verifyPwdByStrategy loads the user, getStrategy picks the user's own strategy or else the
 * default one, and check applies the rules in a fixed order. check returns the localized message
 * of the first failure, or null when every rule passes. The result map always holds success and
 * msg, and msg is empty on success.
 */
package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 密码策略校验
 * 用户指定了密码策略(bos_user.pswstrategy)时按该策略校验，否则按默认策略(isdefault)校验；没有策略时不校验。
 */
public class PswStrategyCommonUtil {

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    private static final String PSW_STRATEGY = "perm_pswstrategy";

    /**
     * The fields loaded from the strategy; check reads every one of them except id.
     */
    private static final String STRATEGY_FIELDS = "id,minlength,maxlength,needdigit,needletter,needuppercase,needspecial,notcontainusername";

    /**
     * 按当前用户的密码策略校验新密码
     */
    public static Map<String, Object> verifyPwdByStrategy(String newpsw) {
        // Uses the user of the current request context.
        return verifyPwdByStrategy(RequestContext.get().getCurrUserId(), newpsw);
    }

    /**
     * 按用户的密码策略校验新密码
     *
     * @return success：是否通过；msg：不通过的原因
     */
    public static Map<String, Object> verifyPwdByStrategy(long userId, String newpsw) {
        Map<String, Object> result = new HashMap<>(2);
        // A null password is checked as the empty string, so it fails a positive minimum length
        // but passes when no strategy exists.
        String msg = check(userId, newpsw == null ? "" : newpsw);
        result.put("success", msg == null);
        result.put("msg", msg == null ? "" : msg);
        return result;
    }

    private static String check(long userId, String psw) {
        // The user may be null; getStrategy then uses the default strategy, and the username rule
        // is skipped.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObject strategy = getStrategy(user);
        // With neither a user strategy nor a default one, every password passes.
        if (strategy == null) {
            return null;
        }
        // A bound of 0 or less turns that bound off. Example: minlength 8 and password abc12 fail
        // here with the minimum-length message for 8, before any other rule is tried.
        int minLength = strategy.getInt("minlength");
        if (minLength > 0 && psw.length() < minLength) {
            return String.format(ResManager.loadKDString("密码长度不能少于%s位。", "PswStrategyCommonUtil_0", BOS_PORTAL_PLUGIN), minLength);
        }
        int maxLength = strategy.getInt("maxlength");
        if (maxLength > 0 && psw.length() > maxLength) {
            return String.format(ResManager.loadKDString("密码长度不能超过%s位。", "PswStrategyCommonUtil_1", BOS_PORTAL_PLUGIN), maxLength);
        }
        // Each check returns at once, so only one message comes back even when several rules are
        // broken; matches must cover the whole string, hence the .* on both sides.
        if (strategy.getBoolean("needdigit") && !psw.matches(".*\\d.*")) {
            return ResManager.loadKDString("密码必须包含数字。", "PswStrategyCommonUtil_2", BOS_PORTAL_PLUGIN);
        }
        if (strategy.getBoolean("needletter") && !psw.matches(".*[a-zA-Z].*")) {
            return ResManager.loadKDString("密码必须包含字母。", "PswStrategyCommonUtil_3", BOS_PORTAL_PLUGIN);
        }
        if (strategy.getBoolean("needuppercase") && !psw.matches(".*[A-Z].*")) {
            return ResManager.loadKDString("密码必须包含大写字母。", "PswStrategyCommonUtil_4", BOS_PORTAL_PLUGIN);
        }
        // Any character outside ASCII letters and digits counts as special, including spaces and
        // non-ASCII letters.
        if (strategy.getBoolean("needspecial") && !psw.matches(".*[^a-zA-Z0-9].*")) {
            return ResManager.loadKDString("密码必须包含特殊字符。", "PswStrategyCommonUtil_5", BOS_PORTAL_PLUGIN);
        }
        if (strategy.getBoolean("notcontainusername") && user != null) {
            String username = user.getString("username");
            // Compared without regard to case: username alice rejects the password xALICE1!.
            if (StringUtils.isNotBlank(username) && psw.toLowerCase().contains(username.toLowerCase())) {
                return ResManager.loadKDString("密码不能包含用户名。", "PswStrategyCommonUtil_6", BOS_PORTAL_PLUGIN);
            }
        }
        return null;
    }

    private static DynamicObject getStrategy(DynamicObject user) {
        Object strategyId = user == null ? null : user.get("pswstrategy_id");
        // An id of 0 means no strategy is assigned, so the default strategy is used, as it is for
        // a null user.
        if (strategyId != null && !"0".equals(strategyId.toString())) {
            return BusinessDataServiceHelper.loadSingle(PSW_STRATEGY, STRATEGY_FIELDS,
                    new QFilter[]{new QFilter("id", "=", strategyId)});
        }
        return BusinessDataServiceHelper.loadSingle(PSW_STRATEGY, STRATEGY_FIELDS,
                new QFilter[]{new QFilter("isdefault", "=", Boolean.TRUE)});
    }
}
