// Stand-in for the host platform: a control files are uploaded to; uploads reach its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class UploadControl extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The host's part: upload (or remove) then afterUpload (afterRemove) on each listener. */
    public int fireUpload(Object[] urls, boolean remove) {
        UploadEvent e = new UploadEvent(this, urls, null);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            if (remove) {
                l.remove(e);
            } else {
                l.upload(e);
            }
        }
        if (e.isCancel()) {
            record("upload cancelled: " + e.getCancelMsg());
            return uploadListeners.size();
        }
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            if (remove) {
                l.afterRemove(e);
            } else {
                l.afterUpload(e);
            }
        }
        return uploadListeners.size();
    }
}
