// Stand-in for the host platform: a text with one value per language.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    default void setItem(String locale, String value) {
        put(locale, value);
    }
}
