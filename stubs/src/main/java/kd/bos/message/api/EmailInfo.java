// Stand-in for the host platform: an e-mail for the message service.
package kd.bos.message.api;

import java.util.List;

public class EmailInfo {
    private String contentMimeType;
    private List<String> receiver;
    private String title;
    private String content;

    public void setContentMimeType(String contentMimeType) {
        this.contentMimeType = contentMimeType;
    }

    public List<String> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<String> receiver) {
        this.receiver = receiver;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
