/*
 * Builds a multipart/form-data body in memory and posts it in one call. The constructor fixes the
 * URL, the charset and the boundary; headers, fields and files can then be added in any order, and
 * the parts appear in the body in call order. finish writes the closing boundary, posts the whole
 * buffer with the collected headers and returns the response split into lines.
 */
package kd.bos.sysint.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.HttpClientUtils;

/**
 * multipart/form-data 上传：依次加入请求头、表单字段和文件，finish()时发送并按行返回响应内容
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    private final String boundary;

    private final String requestURL;

    private final Charset charset;

    /**
     * LinkedHashMap keeps the headers in the order they were added; adding a name again replaces
     * its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    /**
     * Every part, whole file contents included, stays in memory here until finish, so memory use
     * grows with the file sizes.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public MultipartUtility(String requestURL, String charset) {
        this.requestURL = requestURL;
        this.charset = Charset.forName(charset);
        // 分隔符每次请求不同
        this.boundary = "===" + System.currentTimeMillis() + "===";
    }

    public void addHeaderField(String name, String value) {
        headers.put(name, value);
    }

    public void addFormField(String name, String value) {
        write("--" + boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
        // The value is encoded with the constructor's charset by write, matching the charset named
        // here.
        write("Content-Type: text/plain; charset=" + charset.name() + LINE_FEED);
        write(LINE_FEED);
        write(value + LINE_FEED);
    }

    public void addFilePart(String fieldName, InputStream inputStream, String fileName) throws IOException {
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        write("--" + boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED);
        write("Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + LINE_FEED);
        write("Content-Transfer-Encoding: binary" + LINE_FEED);
        write(LINE_FEED);
        byte[] buffer = new byte[4096];
        int read;
        // Copies the stream to its end without closing it; closing it is left to the caller.
        while ((read = inputStream.read(buffer)) != -1) {
            body.write(buffer, 0, read);
        }
        write(LINE_FEED);
    }

    /**
     * 发送请求，返回响应的各行
     */
    public List<String> finish() throws IOException {
        write("--" + boundary + "--" + LINE_FEED);
        String response = HttpClientUtils.post(requestURL, headers, body.toByteArray(),
                "multipart/form-data; boundary=" + boundary);
        List<String> lines = new ArrayList<>();
        if (response != null) {
            // Splits on LF or CRLF; a null response gives an empty list.
            for (String line : response.split("\r?\n")) {
                lines.add(line);
            }
        }
        return lines;
    }

    private void write(String text) {
        // All text, part headers included, is encoded in the constructor's charset.
        byte[] bytes = text.getBytes(charset);
        body.write(bytes, 0, bytes.length);
    }
}
