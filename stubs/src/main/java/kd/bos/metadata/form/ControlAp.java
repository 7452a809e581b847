// Stand-in for the host platform: the design metadata of a control, turned by createControl() into the
// runtime metadata sent to the client (its type, key and the properties that were set, in order).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {
    protected final Map<String, Object> props = new LinkedHashMap<>();
    private Style style;

    /** The control type the client draws. */
    protected abstract String getType();

    public String getKey() {
        return (String) props.get("key");
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setWidth(LocaleString width) {
        props.put("width", width == null ? null : width.getLocaleValue());
    }

    public void setHeight(LocaleString height) {
        props.put("height", height == null ? null : height.getLocaleValue());
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setAlignSelf(String alignSelf) {
        props.put("alignSelf", alignSelf);
    }

    public void setForeColor(String foreColor) {
        props.put("foreColor", foreColor);
    }

    public void setFontSize(int fontSize) {
        props.put("fontSize", fontSize);
    }

    public void setClickable(boolean clickable) {
        props.put("clickable", clickable);
    }

    public void setIndex(int index) {
        props.put("index", index);
    }

    public void setZIndex(int zIndex) {
        props.put("zIndex", zIndex);
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", getType());
        control.putAll(props);
        if (style != null) {
            control.put("style", style.toMap());
        }
        return control;
    }
}
