// Stand-in for the host platform: a base data field about to filter its F7 list by typed text.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final List<QFilter> qfilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
