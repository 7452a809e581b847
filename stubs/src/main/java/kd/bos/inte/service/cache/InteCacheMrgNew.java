// Stand-in for the host platform: the language cache; languages are read from the store each time, so
// there is nothing to clear.
package kd.bos.inte.service.cache;

public class InteCacheMrgNew {
    public void clearEnabledLangCache() {
    }
}
