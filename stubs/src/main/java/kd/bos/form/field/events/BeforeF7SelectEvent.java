// Stand-in for the host platform: a base data field about to open its F7 list; a listener can narrow it.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final int row;
    private final FormShowParameter formShowParameter;
    private final IDataEntityProperty property;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, int row, FormShowParameter formShowParameter, IDataEntityProperty property) {
        super(source);
        this.row = row;
        this.formShowParameter = formShowParameter;
        this.property = property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    /**
     * Nothing in this stub sets cancel, since it has no setter, so this always returns false; the
     * platform's event lets a listener cancel the F7 list.
     */
    public boolean isCancel() {
        return cancel;
    }
}
