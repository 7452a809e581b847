// Stand-in for the host platform: the page cache, an in-memory map per page id.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    /**
     * All pages share this one static map for the life of the process, and only clearAll removes a
     * page's entry. The platform keeps page cache values in its distributed cache instead.
     */
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.values = PAGES.computeIfAbsent(pageId == null ? "" : pageId, k -> new LinkedHashMap<>());
    }

    public static void clearAll() {
        PAGES.clear();
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        map.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String getBigObject(String key) {
        return values.get("big:" + key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put("big:" + key, value);
    }
}
