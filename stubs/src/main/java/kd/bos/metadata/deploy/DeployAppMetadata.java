// Stand-in for the host platform: a deployed app's metadata file (.app): its design metadata.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.devportal.DesignAppMeta;

public class DeployAppMetadata {
    private List<Object> designMetas = new ArrayList<>();

    public static DcBinder getDCBinder() {
        return new DcBinder(DeployAppMetadata.class, DesignAppMeta.class);
    }

    public List<Object> getDesignMetas() {
        return designMetas;
    }

    public void setDesignMetas(List<Object> designMetas) {
        this.designMetas = designMetas;
    }
}
