// Stand-in for the host platform: hears clicks on tree nodes.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TreeNodeClickListener extends EventListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }
}
