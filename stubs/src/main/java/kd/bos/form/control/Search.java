// Stand-in for the host platform: a search box; entered text reaches its enter listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The host's part: the client asks for the complex search list of the text; the listeners' lists, joined. */
    public List<Object> fireComplexSearch(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        List<Object> out = new ArrayList<>();
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            List<Object> list = l.getComPlexSearchList(e);
            if (list != null) {
                out.addAll(list);
            }
        }
        return out;
    }

    public int fireSearch(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(e);
        }
        return enterListeners.size();
    }
}
