// Stand-in for the host platform: the base of tree list plug-ins (a tree beside the list; the focused
// node filters the list).
package kd.bos.list.plugin;

import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements ITreeListPlugin {

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }
}
