// Stand-in for the host platform: hears the text entered in a search box.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface SearchEnterListener extends EventListener {
    default void search(SearchEnterEvent evt) {
    }

    default java.util.List<String> getSearchList(SearchEnterEvent evt) {
        return null;
    }

    default java.util.List<Object> getComPlexSearchList(SearchEnterEvent evt) {
        return null;
    }
}
