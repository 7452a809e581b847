/*
 * An exported portal scheme: the script file name, the script text and extra xml files keyed by
 * file name.
 */
package kd.bos.portal.model;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * 导出的门户方案：预置数据脚本文件名、脚本内容，以及随脚本导出的多语言等 xml 文件（文件名 -> 内容）
 */
public class PortalSchemeFile {

    private String fileName;

    private String sql;

    /**
     * Created empty and exposed by reference with no setter, so callers add files directly to this
     * map.
     */
    private Map<String, StringWriter> xmlMap = new HashMap<>();

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Map<String, StringWriter> getXmlMap() {
        return xmlMap;
    }
}
