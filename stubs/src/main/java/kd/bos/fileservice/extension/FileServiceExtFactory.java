// Stand-in for the host platform: hands out the file service extensions.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {
    private static final FileServiceExt IMAGE = new FileServiceExt();

    public static FileServiceExt getImageFileServiceExt() {
        return IMAGE;
    }

    private static final FileServiceExt ATTACHMENT = new FileServiceExt();

    public static FileServiceExt getAttachFileServiceExt() {
        return ATTACHMENT;
    }
}
