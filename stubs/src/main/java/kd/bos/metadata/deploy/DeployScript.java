// Stand-in for the host platform: a deployed script file (.ks): its scripts, each a data entity.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

public class DeployScript {
    private List<DynamicObject> scripts = new ArrayList<>();

    public static DcBinder getDCBinder() {
        return new DcBinder(DeployScript.class).register("Script", DynamicObject.class);
    }

    public List<DynamicObject> getScripts() {
        return scripts;
    }

    public void setScripts(List<DynamicObject> scripts) {
        this.scripts = scripts;
    }
}
