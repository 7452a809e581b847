// Stand-in for the host platform: URLs of this server; the domain is the host.domain setting.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("host.domain", "http://localhost:8080/ierp");
    }

    public static String getImageFullUrl(String path) {
        return path == null || path.startsWith("http") ? path : getDomainContextUrl() + "/" + path.replaceFirst("^/", "");
    }

    public static String getAttachmentFullUrl(String path) {
        return getImageFullUrl(path);
    }

    public static String getCheckAuthImageUrl(String path) {
        return getImageFullUrl(path);
    }
}
