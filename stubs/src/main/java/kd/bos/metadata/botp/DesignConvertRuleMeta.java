// Stand-in for the host platform: the design metadata of a conversion rule.
package kd.bos.metadata.botp;

public class DesignConvertRuleMeta {
    private String bizappId;

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }
}
