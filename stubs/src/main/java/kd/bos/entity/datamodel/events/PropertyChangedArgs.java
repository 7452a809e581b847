// Stand-in for the host platform: the event fired when the model's value of a property changes.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {
    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        super(property);
        this.property = property;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
