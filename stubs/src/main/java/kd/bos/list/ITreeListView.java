// Stand-in for the host platform: a list view with a tree beside it.
package kd.bos.list;

public interface ITreeListView extends IListView {
    ITreeModel getTreeModel();
}
