// Stand-in for the host platform: the tree of a tree list.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    TreeNode createRootNode();

    void setCurrentNodeId(Object nodeId);
}
