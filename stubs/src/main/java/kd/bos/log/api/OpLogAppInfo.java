// Stand-in for the host platform: one audit log entry.
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {
    private long userID;
    private long orgID;
    private Date opTime;
    private String clientIP;
    private String clientType;
    private String bizObjID;
    private String bizAppID;
    private String opName;
    private String opDesc;

    public void setUserID(long userID) { this.userID = userID; }
    public long getUserID() { return userID; }
    public void setOrgID(long orgID) { this.orgID = orgID; }
    public void setOpTime(Date opTime) { this.opTime = opTime; }
    public Date getOpTime() { return opTime; }
    public void setClientIP(String clientIP) { this.clientIP = clientIP; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public void setBizObjID(String bizObjID) { this.bizObjID = bizObjID; }
    public String getBizObjID() { return bizObjID; }
    public void setBizAppID(String bizAppID) { this.bizAppID = bizAppID; }
    public String getBizAppID() { return bizAppID; }

    public void setOpName(String opName, MultiLangEnumBridge multiOpName) {
        this.opName = multiOpName == null ? opName : multiOpName.loadKDString();
    }

    public String getOpName() { return opName; }

    public void setOpDesc(MultiLangEnumBridge multiOpDesc, Object... args) {
        String desc = multiOpDesc == null ? "" : multiOpDesc.loadKDString();
        this.opDesc = args == null || args.length == 0 ? desc : String.format(desc, args);
    }

    public String getOpDesc() { return opDesc; }
}
