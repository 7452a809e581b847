// Stand-in for the host platform: what every event of a running operation carries: its key and data entities.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class OperationArgs {
    private final String operationKey;
    private DynamicObject[] dataEntities;
    private boolean cancel;

    protected OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public boolean isCancel() {
        return cancel;
    }
}
