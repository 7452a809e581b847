// Stand-in for the host platform: a progress bar; each tick reaches its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        record("start()");
    }

    public void stop() {
        record("stop()");
    }

    public void setPercent(int percent) {
        record("setPercent(" + percent + ")");
    }

    /** The host's part: one tick; returns the progress the listeners set, or null if none heard it. */
    public ProgressEvent fireProgress() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        return listeners.isEmpty() ? null : e;
    }
}
