// Stand-in for the host platform: the design metadata of an image.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {

    @Override
    protected String getType() {
        return "image";
    }

    public void setImageKey(String imageKey) {
        props.put("imageKey", imageKey);
    }
}
