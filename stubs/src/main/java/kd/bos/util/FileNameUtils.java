// Stand-in for the host platform: the stored path of an attachment, "tenant/account/uid/fileName".
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(String tenantId, String accountId, String uid, String fileName) {
        return tenantId + "/" + accountId + "/" + uid + "/" + fileName;
    }
}
