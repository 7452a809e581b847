// Stand-in for the host platform: a node of a tree control.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode implements java.io.Serializable {
    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode node) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(node);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    @Override
    public String toString() {
        return id + (text == null ? "" : "(" + text + ")") + (children == null ? "" : children.toString());
    }
}
