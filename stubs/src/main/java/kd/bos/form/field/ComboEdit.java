// Stand-in for the host platform: a combo box field editor.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items;
        record("setComboItems(" + items + ")");
    }
}
