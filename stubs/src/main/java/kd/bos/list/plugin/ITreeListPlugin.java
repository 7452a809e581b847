// Stand-in for the host platform: the events the host fires on a tree list plug-in.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;

public interface ITreeListPlugin extends IListPlugin {
    default void initializeTree(EventObject e) {
    }

    default void initTreeToolbar(EventObject e) {
    }

    default void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    default void refreshNode(RefreshNodeEvent e) {
    }
}
