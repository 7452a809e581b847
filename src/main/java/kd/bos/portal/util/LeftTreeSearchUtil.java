/*
 * Searches a tree depth-first for the first node whose text contains the search text, then expands
 * its ancestors and focuses it in the tree control; a miss shows a tip instead. Only the root's
 * descendants are checked, never the root itself.
 */
package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;

/**
 * 左侧树搜索
 */
public class LeftTreeSearchUtil {

    /**
     * 在树中按名称查找节点：选中第一个名称包含搜索文本的节点并展开其上级节点，找不到时给出提示
     */
    public static void searchNodeByTextInTree(String treeKey, TreeNode rootNode, String searchText, IFormView view) {
        // A null root or a null or blank search text does nothing, not even showing the tip.
        if (rootNode == null || searchText == null || searchText.trim().isEmpty()) {
            return;
        }
        List<TreeNode> path = new ArrayList<>();
        if (!findNode(rootNode.getChildren(), searchText.trim(), path)) {
            view.showTipNotification(ResManager.loadKDString("未找到匹配的节点。", "LeftTreeSearchUtil_0", "bos-portal-plugin"));
            return;
        }
        TreeView tree = view.getControl(treeKey);
        // path 为从顶级节点到匹配节点的路径，展开匹配节点的所有上级
        for (int i = 0; i < path.size() - 1; i++) {
            tree.expand(path.get(i).getId());
        }
        tree.focusNode(path.get(path.size() - 1));
    }

    /**
     * 深度优先查找，找到时 path 为到匹配节点的路径
     */
    private static boolean findNode(List<TreeNode> nodes, String searchText, List<TreeNode> path) {
        if (nodes == null) {
            return false;
        }
        for (TreeNode node : nodes) {
            path.add(node);
            // Matching is case-sensitive on the trimmed text. A node is tested before its
            // children, and on a miss it is removed from the path before its next sibling is
            // tried.
            if ((node.getText() != null && node.getText().contains(searchText)) || findNode(node.getChildren(), searchText, path)) {
                return true;
            }
            path.remove(path.size() - 1);
        }
        return false;
    }
}
