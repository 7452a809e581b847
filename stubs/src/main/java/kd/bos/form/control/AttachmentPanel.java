// Stand-in for the host platform: an attachment panel; uploads reach its upload listeners.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class AttachmentPanel extends UploadControl {
    public void bindData(List<Map<String, Object>> files) {
        record("bindData(" + str(files) + ")");
    }
}
