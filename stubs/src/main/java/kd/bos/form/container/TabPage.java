// Stand-in for the host platform: a page of a tab control.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    public void setText(LocaleString text) {
        record("setText(" + str(text) + ")");
    }
}
