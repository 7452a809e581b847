// Stand-in for the host platform: the languages a user can work in.
package kd.bos.lang;

public enum Lang {
    zh_CN("简体中文"), zh_TW("繁體中文"), en_US("English");

    private final String name;

    Lang(String name) {
        this.name = name;
    }

    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    public static Lang from(String locale) {
        for (Lang l : values()) {
            if (l.toString().equalsIgnoreCase(locale)) {
                return l;
            }
        }
        return zh_CN;
    }
}
