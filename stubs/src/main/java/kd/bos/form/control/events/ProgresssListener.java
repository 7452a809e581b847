// Stand-in for the host platform: hears the ticks of a progress bar.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ProgresssListener extends EventListener {
    void onProgress(ProgressEvent e);
}
