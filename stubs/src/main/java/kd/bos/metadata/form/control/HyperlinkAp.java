// Stand-in for the host platform: the design metadata of a hyperlink control.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class HyperlinkAp {
    private String key;
    private String id;
    private LocaleString name;
    private String linkUrl;

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    /** The runtime metadata sent to the client for this control. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", "hyperlink");
        control.put("key", key);
        control.put("id", id);
        control.put("name", name == null ? null : name.toString());
        control.put("url", linkUrl);
        return control;
    }
}
