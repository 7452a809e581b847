// Stand-in for the host platform: the event fired after a form operation ran.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final OperationResult operationResult;
    private final ListSelectedRowCollection listSelectedData;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
