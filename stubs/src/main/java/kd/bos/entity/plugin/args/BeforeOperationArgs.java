// Stand-in for the host platform: the data entities and key of a running operation.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationArgs {
    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
