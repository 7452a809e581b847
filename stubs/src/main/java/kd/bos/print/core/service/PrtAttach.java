// Stand-in for the host platform: the files a print job produced.
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

public class PrtAttach {
    private String taskId;
    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    public static class AttachDetail {
        private String attachId;
        private String fileName;
        private String filePath;

        public String getAttachId() {
            return attachId;
        }

        public void setAttachId(String attachId) {
            this.attachId = attachId;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }
}
