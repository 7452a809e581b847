/*
 * Plain holder that carries the four parts of an imported portal scheme together, filled through
 * the constructor or the setters. It only stores the references it is given. The page scheme
 * streams are never opened, read or closed here, so whoever builds or consumes this object owns
 * closing them. Any part may be null, because nothing is checked.
 */
package kd.bos.portal.model;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * @Description 导入方案的各部分信息
 */
public class PortalSchemeImportData {
    /**
     * key是 appNumber value是preInfo
     */
    private Map<String,String> preInfo;
    /**
     * 数据模型list
     */
    private List<String> dataModelList;
    /**
     * 表单xml和流程xml的list
     */
    private List<Map<String,String>> appXMLList;
    /**
     * 主控台方案信息  key是文件名 value是文件输入流
     */
    private Map<String, InputStream> pageSchemeInfo;

    public Map<String, String> getPreInfo() {
        return preInfo;
    }

    public void setPreInfo(Map<String, String> preInfo) {
        this.preInfo = preInfo;
    }

    public List<String> getDataModelList() {
        return dataModelList;
    }

    public void setDataModelList(List<String> dataModelList) {
        this.dataModelList = dataModelList;
    }

    public List<Map<String, String>> getAppXMLList() {
        return appXMLList;
    }

    public void setAppXMLList(List<Map<String, String>> appXMLList) {
        this.appXMLList = appXMLList;
    }

    public Map<String, InputStream> getPageSchemeInfo() {
        return pageSchemeInfo;
    }

    public void setPageSchemeInfo(Map<String, InputStream> pageSchemeInfo) {
        this.pageSchemeInfo = pageSchemeInfo;
    }

    public PortalSchemeImportData(Map<String,String> preInfo, List<String> dataModelList, List<Map<String, String>> appXMLList, Map<String, InputStream> pageSchemeInfo) {
        this.preInfo = preInfo;
        this.dataModelList = dataModelList;
        this.appXMLList = appXMLList;
        this.pageSchemeInfo = pageSchemeInfo;
    }
}
