// Stand-in for the host platform: the open views of the current session, by page id, and session
// attributes (an in-memory map).
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private static final Map<String, String> ATTRIBUTES = new ConcurrentHashMap<>();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    private boolean requestThread;

    /** Marks the session as serving a request thread (views are then looked up for that request). */
    public void setRequestThread(boolean requestThread) {
        this.requestThread = requestThread;
    }

    public void put(String pageId, IFormView view) {
        if (pageId != null) {
            views.put(pageId, view);
        }
    }

    public void remove(String pageId) {
        if (pageId != null) {
            views.remove(pageId);
        }
    }

    public void clear() {
        views.clear();
        ATTRIBUTES.clear();
    }

    /** Every open view. */
    public java.util.Collection<IFormView> getViews() {
        return views.values();
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }
}
