// Stand-in for the host platform: file service extension; turns a path shown to users into the stored path.
package kd.bos.fileservice.extension;

public class FileServiceExt {
    /** A download URL (".../download?path=X") gives X; any other path is stored as it is. */
    public String getRealPath(String path) {
        if (path == null) {
            return null;
        }
        int at = path.indexOf("path=");
        if (at < 0) {
            return path;
        }
        String real = path.substring(at + 5);
        int end = real.indexOf('&');
        return java.net.URLDecoder.decode(end < 0 ? real : real.substring(0, end), java.nio.charset.StandardCharsets.UTF_8);
    }
}
