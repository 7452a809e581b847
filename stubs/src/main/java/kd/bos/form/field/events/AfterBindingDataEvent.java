// Stand-in for the host platform: a base data field bound its value; the listener may change what it shows.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterBindingDataEvent extends EventObject {
    private final Object dataEntity;
    private String displayProp;

    public AfterBindingDataEvent(Object source, Object dataEntity) {
        super(source);
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
