// Stand-in for the host platform: the operations of a base-data form.
package kd.bos.base.param.constant;

public enum OperationTypeEnum {
    SAVE, DELETE, ENABLE
}
