// Stand-in for the host platform: a grid container of cards.
package kd.bos.ext.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

public class GridContainer extends Container {
    public void addCards(List<Map<String, Object>> cards) {
        record("addCards(" + str(cards) + ")");
    }

    public void reset(Object layout) {
        record("reset(" + str(layout) + ")");
    }

    public void setDesignMode(boolean designMode) {
        record("setDesignMode(" + designMode + ")");
    }

    public void setIsDefaultVisible(boolean visible) {
        record("setIsDefaultVisible(" + visible + ")");
    }

    public void triggerContainer() {
        record("triggerContainer()");
    }
}
