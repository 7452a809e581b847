// Stand-in for the host platform: the result of a print task, its attachments.
package kd.bos.svc.util.print;

public class PrtTaskResult {

    public static class Attach {
        private String attachId;

        public String getAttachId() {
            return attachId;
        }

        public void setAttachId(String attachId) {
            this.attachId = attachId;
        }
    }
}
