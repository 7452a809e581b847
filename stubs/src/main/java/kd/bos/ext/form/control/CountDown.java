// Stand-in for the host platform: a count-down; when it ends, its listeners hear it.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private final List<CountDownListener> countDownListeners = new ArrayList<>();
    private int duration;

    public void addCountDownListener(CountDownListener listener) {
        countDownListeners.add(listener);
    }

    public void setDuration(int duration) {
        this.duration = duration;
        record("setDuration(" + duration + ")");
    }

    /** Ends the count-down now, as if it reached zero: its listeners hear it. */
    public void onCountDownEnd() {
        record("onCountDownEnd()");
        fireCountDownEnd();
    }

    /** The host's part: the count-down reached zero. */
    public int fireCountDownEnd() {
        CountDownEvent e = new CountDownEvent(this);
        for (CountDownListener l : new ArrayList<>(countDownListeners)) {
            l.onCountDownEnd(e);
        }
        return countDownListeners.size();
    }
}
