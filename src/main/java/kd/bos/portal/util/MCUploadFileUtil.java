/*
 * Uploads one file to the MC service: the whole stream is read, Base64-encoded and posted with
 * tenant and target details as a single-file JSON request. Success means the reply parses to an
 * object whose state is "success". An empty reply counts as failure, while errors reading the
 * stream propagate to the caller.
 */
package kd.bos.portal.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.dto.MCUploadFileDto;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

/**
 * 以文件流把前端文件直接推送到MC，MC 地址取系统属性 mc.server.url
 */
public class MCUploadFileUtil {

    private static final Log logger = LogFactory.getLog(MCUploadFileUtil.class);

    private static final String UPLOAD_API = "/kapi/app/mc/uploadWebClientFiles";

    private MCUploadFileUtil() {
    }

    /**
     * 推送一个文件。推送失败时调用方改为按文件地址推送。
     *
     * @param dto 文件信息
     * @return MC 返回 state 为 success 时为 true
     */
    public static boolean setWebClientFiles(MCUploadFileDto dto) throws IOException {
        String mcUrl = System.getProperty("mc.server.url");
        byte[] content;
        try (InputStream in = dto.getInputStream()) {
            // The stream is closed here after being read, and the whole file is held in memory;
            // the Base64 copy adds about a third more.
            content = in.readAllBytes();
        }
        Map<String, Object> file = new HashMap<>(8);
        file.put("destPath", dto.getDestPath());
        file.put("name", dto.getName());
        file.put("serverType", dto.getServerType());
        file.put("needUpdate", dto.isNeedUpdate());
        file.put("fileServerPath", dto.getFileServerPath());
        // 文件内容按 Base64 放入报文
        file.put("content", Base64.getEncoder().encodeToString(content));
        List<Map<String, Object>> files = new ArrayList<>(1);
        files.add(file);

        Map<String, Object> body = new HashMap<>(8);
        body.put("tenantId", dto.getTenantId());
        body.put("dcid", dto.getDcid());
        body.put("isv", dto.getIsv());
        body.put("keys", dto.getKeys());
        body.put("files", files);
        // The property is read on every call; if mc.server.url is unset, concatenation yields a
        // URL beginning with "null".
        String resp = HttpClientUtils.postAppJson(mcUrl + UPLOAD_API, new HashMap<>(0), body);
        logger.info("uploadWebClientFiles response:" + resp);
        if (StringUtils.isEmpty(resp)) {
            return false;
        }
        JSONObject json = JSON.parseObject(resp);
        return json != null && "success".equals(json.getString("state"));
    }
}
