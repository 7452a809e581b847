// Stand-in for the host platform: the design metadata of a label.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    @Override
    protected String getType() {
        return "label";
    }

    public void setTextAlign(String textAlign) {
        props.put("textAlign", textAlign);
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        props.put("autoTextWrap", autoTextWrap);
    }

    public void setLineHeight(String lineHeight) {
        props.put("lineHeight", lineHeight);
    }
}
