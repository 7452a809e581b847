// Stand-in for the host platform: names the plug-in and callback id that hear a confirmation's answer.
package kd.bos.form;

public class ConfirmCallBackListener implements java.io.Serializable {
    private String callBackId;
    private transient Object plugin;
    private String className;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return callBackId;
    }
}
