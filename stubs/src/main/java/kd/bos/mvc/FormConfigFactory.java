// Stand-in for the host platform: turns show parameters into the configuration sent to the client.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public final class FormConfigFactory {
    private FormConfigFactory() {
    }

    public static Map<String, Object> createConfig(FormShowParameter parameter) {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("formId", parameter.getFormId());
        config.put("pageId", parameter.getPageId());
        config.put("parentPageId", parameter.getParentPageId());
        config.put("caption", parameter.getCaption());
        config.put("showType", parameter.getOpenStyle().getShowType().name());
        config.put("targetKey", parameter.getOpenStyle().getTargetKey());
        config.put("customParams", parameter.getCustomParams());
        return config;
    }
}
