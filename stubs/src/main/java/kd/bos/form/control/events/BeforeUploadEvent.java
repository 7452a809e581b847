// Stand-in for the host platform: files about to be uploaded.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {
    public BeforeUploadEvent(Object source) {
        super(source);
    }
}
