// Stand-in for the host platform: the attachment settings sent to the client, the public parameters
// (see SystemParamServiceHelper) whose key begins with "attachment".
package kd.bos.form.attachment.common;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AttachmentKit {
    public static Map<String, Object> getAttachmentSysParams() {
        Map<String, Object> out = new LinkedHashMap<>();
        SystemParamServiceHelper.loadPublicParameters().forEach((k, v) -> {
            if (k != null && k.startsWith("attachment")) {
                out.put(k, v);
            }
        });
        return out;
    }
}
