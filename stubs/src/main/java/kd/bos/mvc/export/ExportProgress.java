// Stand-in for the host platform: the progress a background export or import task reports.
package kd.bos.mvc.export;

import java.util.Map;

public interface ExportProgress {
    void feedbackProgress(int total, int done);

    void feedbackFileUrl(String url);

    void feedbackCustData(Map<String, Object> data);

    void fail(String message);

    void complete();
}
