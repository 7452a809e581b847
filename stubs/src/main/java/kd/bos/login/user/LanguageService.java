// Stand-in for the host platform: the languages of an account, the rows of the store entity
// "inte_enabledlang" (number, name).
package kd.bos.login.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.login.model.Language;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LanguageService {
    public static List<Language> getAllLanguage(Account account) {
        List<Language> out = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("inte_enabledlang", "number,name", null)) {
            out.add(new Language(row.getString("number"), row.getString("name")));
        }
        return out;
    }
}
