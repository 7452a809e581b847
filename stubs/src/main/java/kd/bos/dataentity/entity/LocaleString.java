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

    /** A copy of the values, one per language; the first argument names the default language. */
    public LocaleString(String defaultLocale, java.util.Map<String, String> values) {
        putAll(values);
    }

    public static LocaleString fromMap(java.util.Map<String, ?> map) {
        LocaleString ls = new LocaleString();
        map.forEach((k, v) -> ls.put(k, v == null ? null : v.toString()));
        return ls;
    }

    @Override
    public String getLocaleValue() {
        String v = get(RequestContext.get().getLang().toString());
        return v != null ? v : get("zh_CN");
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().toString(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
