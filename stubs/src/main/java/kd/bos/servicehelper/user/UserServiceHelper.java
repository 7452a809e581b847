// Stand-in for the host platform: user services over the store entity "bos_user" (id, name, username,
// phone, email, picturefield, usertype, password, ...).
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

public class UserServiceHelper {
    private static final String USER = "bos_user";

    /** Avatar path by user id, for the users that have one; full URLs when asked. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isGetFullPath) {
        Map<Long, String> out = new HashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, USER);
            String path = user == null ? null : user.getString("picturefield");
            if (path != null && !path.isEmpty()) {
                out.put(userId, isGetFullPath ? UrlService.getImageFullUrl(path) : path);
            }
        }
        return out;
    }

    /**
     * The users of the ids (those in the store), each as a map of the properties asked for; a
     * multi-language name comes as an OrmLocaleValue.
     */
    public static List<Map<String, Object>> get(List<Long> userIds, String[] properties, kd.bos.orm.query.QFilter[] filters) {
        List<Map<String, Object>> out = new java.util.ArrayList<>();
        for (Long userId : userIds) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, USER);
            if (user == null) {
                continue;
            }
            Map<String, Object> row = new HashMap<>();
            for (String p : properties) {
                Object v = user.get(p);
                if (v instanceof kd.bos.dataentity.entity.ILocaleString) {
                    kd.bos.dataentity.entity.OrmLocaleValue locale = new kd.bos.dataentity.entity.OrmLocaleValue();
                    locale.putAll((kd.bos.dataentity.entity.ILocaleString) v);
                    v = locale;
                }
                row.put(p, v);
            }
            out.add(row);
        }
        return out;
    }

    public static DynamicObject getUserInfoByID(Long userId, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(userId, USER);
    }

    /** The "usertype" of each user, as a number. */
    public static Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
        Map<Long, Integer> out = new HashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, USER);
            if (user != null && user.get("usertype") != null && !user.getString("usertype").isEmpty()) {
                out.put(userId, user.getInt("usertype"));
            }
        }
        return out;
    }

    /**
     * Checks the old password (unsalted or salted hash of "password") and stores the new one salted;
     * the outcome is {success, msg}.
     */
    public static Map<String, Object> changePsw(long userId, String oldPassword, String newPassword) {
        Map<String, Object> out = new HashMap<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, USER);
        String salt = kd.bos.login.utils.LoginUtils.getCorrectUserIDSalt(String.valueOf(userId));
        if (user == null) {
            out.put("success", Boolean.FALSE);
            out.put("msg", kd.bos.dataentity.resource.ResManager.loadKDString("未找到用户", "UserServiceHelper_2", "bos-servicehelper"));
            return out;
        }
        String stored = user.getString("password");
        if (!kd.bos.util.EncryptUtils.encryptPSW(oldPassword).equals(stored)
                && !kd.bos.util.PasswordEncryptUtil.checkPasswordWithSalt(salt, oldPassword, stored)) {
            out.put("success", Boolean.FALSE);
            out.put("msg", kd.bos.dataentity.resource.ResManager.loadKDString("旧密码错误", "UserServiceHelper_3", "bos-servicehelper"));
            return out;
        }
        user.set("password", kd.bos.util.PasswordEncryptUtil.getEncryptePasswordWithSalt(newPassword, salt));
        user.set("psweffectivedate", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{user});
        out.put("success", Boolean.TRUE);
        out.put("msg", kd.bos.dataentity.resource.ResManager.loadKDString("修改密码成功", "UserServiceHelper_4", "bos-servicehelper"));
        return out;
    }

    /** Sets the "org" of the user's row in the store entity "bas_userdefaultorg" (user, org, bizpartner). */
    public static void setUserDefaultOrg(long userId, long orgId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bas_userdefaultorg", "user,org",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user", "=", userId)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("bas_userdefaultorg");
            row.set("user", userId);
        }
        row.set("org", orgId);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** The "org" of the user's row in "bas_userdefaultorg", 0 when there is none. */
    public static long getUserDefaultOrgID(long userId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bas_userdefaultorg", "user,org",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user", "=", userId)});
        return row == null ? 0L : row.getLong("org");
    }

    /** The user's main organisation: "mainorg" of the user's "bos_user" row, 0 when there is none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, USER);
        return user == null ? 0L : user.getLong("mainorg");
    }

    /** Makes the organisation the login organisation of the current session ("orgId" of the session). */
    public static void switchUserDefaultOrg(long orgId) {
        kd.bos.session.SessionManager.editSessionValue(kd.bos.context.RequestContext.get().getGlobalSessionId(), "orgId", String.valueOf(orgId));
    }

    /** The business partners of the user's rows in the store entity "bos_bizpartneruser" (user, bizpartner). */
    public static List<Long> getBizPartnerByUserId(long userId) {
        List<Long> out = new java.util.ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_bizpartneruser", "user,bizpartner",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user", "=", userId)})) {
            out.add(row.getLong("bizpartner"));
        }
        return out;
    }

    /** Stores the theme with this id of the store entity "bas_uitheme" as the user's theme; an unknown id changes nothing. */
    public static void setUserTheme(Long userId, Long themeId) {
        DynamicObject theme = BusinessDataServiceHelper.loadSingle(themeId, "bas_uitheme");
        if (theme != null) {
            setUserTheme(userId, theme.getString("number"));
        }
    }

    /** The user's theme, as getUserThemeNumAndVerNew gives it. */
    public static Map<String, Object> getUserTheme(long userId) {
        return getUserThemeNumAndVerNew(userId);
    }

    /**
     * The CSS of the theme with this number in the store entity "bas_uitheme", or null: the variables of its
     * "content" ({"theme": {"@name": value}}, as the theme forms save it) as CSS custom properties ("--name:value;").
     */
    public static String getThemeCSS(String themeNum) {
        DynamicObject theme = BusinessDataServiceHelper.loadSingle("bas_uitheme", "number,content",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", themeNum)});
        com.alibaba.fastjson.JSONObject vars = theme == null || theme.getString("content") == null ? null
                : com.alibaba.fastjson.JSON.parseObject(theme.getString("content")).getJSONObject("theme");
        if (vars == null) {
            return null;
        }
        StringBuilder css = new StringBuilder(":root{");
        vars.forEach((name, value) -> css.append("--").append(name.replaceFirst("^@", "")).append(':').append(value).append(';'));
        return css.append('}').toString();
    }

    /** Whether the user logs in for the first time: no row of the store entity "bos_user_isfirstlogin" (user, isfirstlogin), or its flag set. */
    public static Boolean isFirstLogin(long userId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_user_isfirstlogin", "user,isfirstlogin",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user", "=", userId)});
        return row == null || row.getBoolean("isfirstlogin");
    }

    /** Clears the user's first-login flag. */
    public static void updateFirstLoginFlag(long userId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_user_isfirstlogin", "user,isfirstlogin",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user", "=", userId)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("bos_user_isfirstlogin");
            row.set("user", userId);
        }
        row.set("isfirstlogin", Boolean.FALSE);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Stores the user's theme: the "themenum" of the user's row in the store entity "bos_usertheme" (user, themenum). */
    public static void setUserTheme(Long userId, String themeNum) {
        kd.bos.orm.query.QFilter[] filters = {new kd.bos.orm.query.QFilter("user", "=", userId)};
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_usertheme", "user,themenum", filters);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("bos_usertheme");
            row.set("user", userId);
        }
        row.set("themenum", themeNum);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * The user's theme {themeNum, version}: the theme stored for the user, else the default theme
     * ("isdefault") of the store entity "bas_uitheme" (number, version, isdefault); empty when neither exists.
     */
    public static Map<String, Object> getUserThemeNumAndVerNew(long userId) {
        Map<String, Object> out = new HashMap<>();
        DynamicObject own = BusinessDataServiceHelper.loadSingle("bos_usertheme", "user,themenum",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user", "=", userId)});
        kd.bos.orm.query.QFilter filter = own != null
                ? new kd.bos.orm.query.QFilter("number", "=", own.getString("themenum"))
                : new kd.bos.orm.query.QFilter("isdefault", "=", Boolean.TRUE);
        DynamicObject theme = BusinessDataServiceHelper.loadSingle("bas_uitheme", "number,version", new kd.bos.orm.query.QFilter[]{filter});
        if (theme != null) {
            out.put("themeNum", theme.getString("number"));
            out.put("version", theme.get("version"));
        }
        return out;
    }
    /** The user's row as a map of its fields (empty when there is no such user). */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, USER);
        return user == null ? new HashMap<>() : new HashMap<>(user.getValues());
    }

    /** The business partners the user is in charge of: the rows of "bos_bizpartneruser" (user, bizpartner) marked "incharge". */
    public static List<Long> getInChargeOfBizPartnerByUserId(Long userId) {
        List<Long> out = new java.util.ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_bizpartneruser", "user,bizpartner,incharge",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user", "=", userId),
                        new kd.bos.orm.query.QFilter("incharge", "=", Boolean.TRUE)})) {
            out.add(row.getLong("bizpartner"));
        }
        return out;
    }
}
