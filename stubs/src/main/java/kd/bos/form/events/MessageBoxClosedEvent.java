// Stand-in for the host platform: the answer to a confirmation box.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;
    private String resultValue;
    private String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.resultValue = result.name();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getResultValue() {
        return resultValue;
    }

    public String getCustomVaule() {
        return customVaule;
    }

    public void setCustomVaule(String customVaule) {
        this.customVaule = customVaule;
    }
}
