// Stand-in for the host platform: a text with one value per language.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    default String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    default String getLocaleValue_en() {
        return get("en_US");
    }

    default void setItem(String locale, String value) {
        put(locale, value);
    }

    default String getItem(String locale) {
        return get(locale);
    }
}
