// Stand-in for the host platform: a tree; node clicks reach its node click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNodes(List<TreeNode> nodes) {
        record("addNodes(" + str(nodes) + ")");
    }

    public void deleteNodes(List<String> nodeIds) {
        record("deleteNodes(" + nodeIds + ")");
    }

    public void expand(String nodeId) {
        record("expand(" + nodeId + ")");
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new LinkedHashMap<>();
        if (node != null) {
            focus.put("id", node.getId());
            focus.put("parentid", node.getParentid());
            focus.put("text", node.getText());
        }
        treeState.setFocusNode(focus);
        record("focusNode(" + (node == null ? null : node.getId()) + ")");
    }

    /** A node click asked for by a plug-in: the host clicks the node as the client would. */
    public void treeNodeClick(String parentNodeId, String nodeId) {
        record("treeNodeClick(" + parentNodeId + ", " + nodeId + ")");
        fireNodeClick(parentNodeId, nodeId);
    }

    /** The host's part: a node click focuses the node, then reaches the node click listeners. */
    public int fireNodeClick(Object parentNodeId, Object nodeId) {
        Map<String, Object> focus = new LinkedHashMap<>();
        focus.put("id", nodeId);
        focus.put("parentid", parentNodeId);
        treeState.setFocusNode(focus);
        TreeNodeEvent e = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(e);
        }
        return treeNodeClickListeners.size();
    }

    /** The client state of a tree: the focused node and the checked nodes. */
    public static class TreeState {
        private Map<String, Object> focusNode = new LinkedHashMap<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public void setFocusNode(Map<String, Object> focusNode) {
            this.focusNode = focusNode;
        }
    }
}
