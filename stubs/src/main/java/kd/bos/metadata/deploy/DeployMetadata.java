// Stand-in for the host platform: a deployed metadata file (.dym, .cr, .wb): its app and design metadata.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;

public class DeployMetadata {
    private String bizappId;
    private List<Object> designMetas = new ArrayList<>();

    public static DcBinder getDCBinder() {
        return new DcBinder(DeployMetadata.class, DesignConvertRuleMeta.class, DesignWriteBackRuleMeta.class);
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public List<Object> getDesignMetas() {
        return designMetas;
    }

    public void setDesignMetas(List<Object> designMetas) {
        this.designMetas = designMetas;
    }
}
