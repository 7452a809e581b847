// Stand-in for the host platform: one print task, the data keys printed with one template.
package kd.bos.print.api;

import java.util.List;

public class PrintTask {
    private List<Object> pkIds;
    private String tplId;

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }
}
