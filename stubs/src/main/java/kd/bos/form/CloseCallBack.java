// Stand-in for the host platform: names the plug-in and action that hear when a shown form closes.
package kd.bos.form;

public class CloseCallBack implements java.io.Serializable {
    private transient Object plugin;
    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    private String controlKey;

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    @Override
    public String toString() {
        return actionId + "@" + (className == null ? "" : className.substring(className.lastIndexOf('.') + 1));
    }
}
