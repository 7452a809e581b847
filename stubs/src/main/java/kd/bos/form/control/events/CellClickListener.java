// Stand-in for the host platform: hears clicks on grid cells.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface CellClickListener extends EventListener {
    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
