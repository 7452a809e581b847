// Stand-in for the host platform: resource texts; each key gives its default text.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }

    public static LocaleString getLocaleString(String description, String resourceId, String systemType) {
        return new LocaleString(description);
    }
}
