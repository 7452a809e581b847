// Stand-in for the host platform: a check run over the data entities of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private OperateOption option = OperateOption.create();
    private final List<String[]> errors = new ArrayList<>();

    public abstract void validate();

    public void initialize() {
    }

    /** Called by the operation runner before validate(). */
    public void init(ExtendedDataEntity[] dataEntities, String entityKey, String operateKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new String[]{String.valueOf(dataEntity.getBillPkId()), String.valueOf(dataEntity.getDataEntityIndex()), message});
    }

    /** Each error: the data entity's key, its index and the message. */
    public List<String[]> getErrors() {
        return errors;
    }
}
