// Stand-in for the host platform: a tab control; a page selection reaches its tab select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabOperationListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private final List<TabCloseListener> tabCloseListeners = new ArrayList<>();
    private final List<TabOperationListener> tabReOpenListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public void addTabCloseListener(TabCloseListener listener) {
        tabCloseListeners.add(listener);
    }

    public void addTabReOpenListener(TabOperationListener listener) {
        tabReOpenListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
        record("activeTab(" + tabKey + ")");
    }

    public void setHomePageTabFixed(List<Map<String, Object>> tabs) {
        record("setHomePageTabFixed(" + str(tabs) + ")");
    }

    /** The host's part: the user selects a page; the listeners hear it. */
    public int fireTabSelected(String tabKey) {
        this.currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(e);
        }
        return tabSelectListeners.size();
    }

    /** The host's part: the user reopens a closed page; the reopen listeners hear it. */
    public int fireTabReOpen(String tabKey) {
        kd.bos.form.control.events.TabOperationEvent e = new kd.bos.form.control.events.TabOperationEvent(this, java.util.Collections.singletonList(tabKey));
        for (TabOperationListener l : new ArrayList<>(tabReOpenListeners)) {
            l.tabReOpen(e);
        }
        return tabReOpenListeners.size();
    }

    public int fireTabClose(String tabKey) {
        TabCloseEvent e = new TabCloseEvent(this, tabKey);
        for (TabCloseListener l : new ArrayList<>(tabCloseListeners)) {
            l.tabClose(e);
        }
        return tabCloseListeners.size();
    }
}
