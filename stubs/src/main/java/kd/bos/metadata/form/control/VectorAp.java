// Stand-in for the host platform: the design metadata of a vector (font) icon.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {

    @Override
    protected String getType() {
        return "vector";
    }

    public void setfontClass(String fontClass) {
        props.put("fontClass", fontClass);
    }
}
