// Stand-in for the host platform: languages; enabled ones are the rows of the store entity "inte_enabledlang"
// (number, name), a user's own is the "lang" of the user's row in "inte_userlang" (user, lang).
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InteServiceHelper {
    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> out = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("inte_enabledlang", "number,name", null)) {
            out.add(new EnabledLang(row.getString("number"), row.getString("name")));
        }
        return out;
    }

    /** The user's language among the enabled ones, or null when the user has none. */
    public static EnabledLang getUserLang(long userId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("inte_userlang", "user,lang", new QFilter[]{new QFilter("user", "=", userId)});
        if (row == null) {
            return null;
        }
        for (EnabledLang lang : getEnabledLang()) {
            if (lang.getNumber().equals(row.getString("lang"))) {
                return lang;
            }
        }
        return null;
    }
}
