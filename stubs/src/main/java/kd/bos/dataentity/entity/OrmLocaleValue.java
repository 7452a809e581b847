// Stand-in for the host platform: the multi-language value of a text field, one text per language.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
