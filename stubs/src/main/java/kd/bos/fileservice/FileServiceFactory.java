// Stand-in for the host platform: hands out the file services (local disk, see FileService).
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService IMAGE = new FileService("image");

    public static FileService getImageFileService() {
        return IMAGE;
    }

    private static final FileService ATTACHMENT = new FileService("attachment");

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
