// Stand-in for the host platform: the app navigation menu, a custom control that shows my apps, an app's
// menus, recently used and favourite menus and search results; the client's events reach its listeners.
package kd.svc.control;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.svc.control.events.AppNavigationMenuEvent;
import kd.svc.control.events.AppNavigationMenuListener;

public class AppNavigationMenu extends Control implements host.FormHost.ControlEvents {
    private final List<AppNavigationMenuListener> listeners = new ArrayList<>();

    public void addAppNavigationMenuListener(AppNavigationMenuListener listener) {
        listeners.add(listener);
    }

    public void setMyAppData(List<Map<String, Object>> data) {
        record("setMyAppData(" + str(data) + ")");
    }

    public void setMenuData(List<Map<String, Object>> data) {
        record("setMenuData(" + str(data) + ")");
    }

    public void setSearchResult(Map<String, Object> data) {
        record("setSearchResult(" + str(data) + ")");
    }

    public void setRecentlyUsedMenuData(List<Map<String, Object>> data) {
        record("setRecentlyUsedMenuData(" + str(data) + ")");
    }

    public void setFavoriteData(List<Map<String, Object>> data) {
        record("setFavoriteData(" + str(data) + ")");
    }

    /** The host's part: the client sends event EVENTNAME with JSON arguments; -1 when the menu has no such event. */
    @Override
    @SuppressWarnings("unchecked")
    public int fireControlEvent(String eventName, String args) {
        Method method;
        try {
            method = AppNavigationMenuListener.class.getMethod(eventName, AppNavigationMenuEvent.class);
        } catch (NoSuchMethodException e) {
            return -1;
        }
        Map<String, Object> argMap = args == null || args.trim().isEmpty() ? new HashMap<>() : JSON.parseObject(args, Map.class);
        AppNavigationMenuEvent evt = new AppNavigationMenuEvent(this, argMap);
        for (AppNavigationMenuListener l : new ArrayList<>(listeners)) {
            try {
                method.invoke(l, evt);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return listeners.size();
    }
}
