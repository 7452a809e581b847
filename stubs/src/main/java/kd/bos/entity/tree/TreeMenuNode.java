// Stand-in for the host platform: a node of a menu tree; a node with no children list is a leaf.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeMenuNode implements java.io.Serializable {
    private String id;
    private String parentid;
    private String text;
    private List<TreeMenuNode> children;

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }

    public String getText() {
        return text;
    }

    public List<TreeMenuNode> getChildren() {
        return children;
    }

    public void addChild(int index, TreeMenuNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(index, child);
    }
}
