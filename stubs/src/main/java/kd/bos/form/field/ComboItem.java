// Stand-in for the host platform: an item of a combo box.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements java.io.Serializable {
    private LocaleString caption;
    private String value;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    @Override
    public String toString() {
        return value + ":" + (caption == null ? null : caption.getLocaleValue()) + (itemVisible ? "" : "(hidden)");
    }
}
