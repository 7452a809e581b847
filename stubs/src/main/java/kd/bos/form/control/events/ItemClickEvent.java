// Stand-in for the host platform: a click on a toolbar or menu item.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private final String itemKey;
    private final String operationKey;
    private java.util.Map<String, Object> paramsMap = new java.util.LinkedHashMap<>();

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public ItemClickEvent(Object source, String itemKey, String operationKey, java.util.Map<String, Object> paramsMap) {
        this(source, itemKey, operationKey);
        this.paramsMap = paramsMap;
    }

    /** The parameters the client sent with the click. */
    public java.util.Map<String, Object> getParamsMap() {
        return paramsMap;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
