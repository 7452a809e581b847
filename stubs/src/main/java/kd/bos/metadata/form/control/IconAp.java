// Stand-in for the host platform: the design metadata of an icon (an image with a name).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class IconAp extends ControlAp {

    @Override
    protected String getType() {
        return "icon";
    }

    public void setImageKey(String imageKey) {
        props.put("imageKey", imageKey);
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    public void setImageZoom(boolean imageZoom) {
        props.put("imageZoom", imageZoom);
    }
}
