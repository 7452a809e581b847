// Stand-in for the host platform: the plug-ins joined to a view (a service of the view).
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
