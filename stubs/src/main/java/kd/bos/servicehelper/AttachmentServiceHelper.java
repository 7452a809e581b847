// Stand-in for the host platform: attachments; moves temporary files (TempFileCache) into the attachment
// file service (local disk, see FileService).
package kd.bos.servicehelper;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.util.FileNameUtils;

public class AttachmentServiceHelper {
    /** Stores the temporary file under tenant/account/app/form/uid/name and returns the stored path. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, String uid, String fileName) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
        if (in == null) {
            throw new IllegalArgumentException("no temporary file " + tempUrl);
        }
        RequestContext rc = RequestContext.get();
        String path = FileNameUtils.getAttachmentFileName(rc.getTenantId(), rc.getAccountId(), appId + "/" + formId + "/" + uid, fileName);
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
    }

    /** The download URL as the client may use it; this host signs no URLs, so it is returned as it is. */
    public static String getEncreptURL(String url) {
        return url;
    }
}
