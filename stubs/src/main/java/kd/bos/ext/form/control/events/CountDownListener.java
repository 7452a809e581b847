// Stand-in for the host platform: hears a count-down reaching zero.
package kd.bos.ext.form.control.events;

import java.util.EventListener;

public interface CountDownListener extends EventListener {
    default void onCountDownEnd(CountDownEvent evt) {
    }
}
