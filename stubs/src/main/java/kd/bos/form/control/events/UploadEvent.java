// Stand-in for the host platform: files uploaded to (or removed from) an upload control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;
    private final String callbackKey;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    private boolean cancel;
    private String cancelMsg;

    /** Refuses the upload; the client shows the cancel message. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }
}
