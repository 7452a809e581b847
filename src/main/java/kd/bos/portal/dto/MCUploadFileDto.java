/*
 * Carries one front-end file pushed to MC, describing where it goes, where it comes from and the
 * tenant, data center and developer it belongs to. It is a plain mutable bean: every getter
 * returns what its setter stored and nothing is validated. The input stream is only held by
 * reference and is never opened, read or closed here, so whoever sets it remains responsible for
 * closing it. Apart from needUpdate, every field is null until its setter is called.
 */
package kd.bos.portal.dto;

import java.io.InputStream;

/**
 * 直接以文件流推送到MC的前端文件
 */
public class MCUploadFileDto {
    /**
     * 前端文件的存放目录
     */
    private String destPath;
    private String name;
    /**
     * 文件来源服务类型，文件服务器为 "FS"
     */
    private String serverType;
    /**
     * A primitive flag, so an unset value reads as false rather than null.
     */
    private boolean needUpdate;
    /**
     * 文件在文件服务器上的地址
     */
    private String fileServerPath;
    /**
     * MC中这组文件的标识
     */
    private String keys;
    /**
     * Only the reference is stored; reading the stream elsewhere consumes it.
     */
    private InputStream inputStream;
    private String tenantId;
    /**
     * 数据中心（账套）id
     */
    private String dcid;
    /**
     * 开发商标识
     */
    private String isv;

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public String getFileServerPath() {
        return fileServerPath;
    }

    public void setFileServerPath(String fileServerPath) {
        this.fileServerPath = fileServerPath;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDcid() {
        return dcid;
    }

    public void setDcid(String dcid) {
        this.dcid = dcid;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
