// Stand-in for the host platform: a text with one value per language; the current language's value by default.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String locale, String value) {
        put(locale, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString ls = new LocaleString();
        ls.putAll(map);
        return ls;
    }

    @Override
    public String getLocaleValue() {
        String v = get(RequestContext.get().getLang().toString());
        return v != null ? v : get("zh_CN");
    }

    @Override
    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().toString(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
