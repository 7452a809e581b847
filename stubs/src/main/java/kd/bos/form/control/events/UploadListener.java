// Stand-in for the host platform: hears uploads to and removals from an upload control.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface UploadListener extends EventListener {
    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
