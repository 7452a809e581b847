// Stand-in for the host platform: a base data field editor (F7). Its base data entity, when the
// runner names one (--controls key=BasedataEdit:entity), turns a selected key into the stored row.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<BasedataEditListener> basedataEditListeners = new ArrayList<>();
    private String baseEntityId;
    private QFilter qFilter;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBasedataEditListener(BasedataEditListener listener) {
        basedataEditListeners.add(listener);
    }

    public void setQFilter(QFilter filter) {
        this.qFilter = filter;
        record("setQFilter(" + filter + ")");
    }

    /** The property the field edits. */
    protected kd.bos.dataentity.metadata.IDataEntityProperty property() {
        return new kd.bos.entity.property.BasedataProp(key);
    }

    /**
     * The host binds the field's value (a base data object of the field's base data entity) and asks
     * its listeners what to show (afterBindingData); a display they set is recorded.
     */
    public void fireAfterBindingData() {
        if (basedataEditListeners.isEmpty() || getModel() == null) {
            return;
        }
        Object value = getModel().getValue(key);
        if (value instanceof DynamicObject && !(((DynamicObject) value).getDataEntityType() instanceof kd.bos.entity.BasedataEntityType)) {
            DynamicObject src = (DynamicObject) value;
            DynamicObject base = new DynamicObject(new kd.bos.entity.BasedataEntityType(baseEntityId != null ? baseEntityId : src.getDataEntityType().getName()));
            base.getValues().putAll(src.getValues());
            value = base;
        }
        kd.bos.form.field.events.AfterBindingDataEvent evt = new kd.bos.form.field.events.AfterBindingDataEvent(this, value);
        for (BasedataEditListener l : new ArrayList<>(basedataEditListeners)) {
            l.afterBindingData(evt);
        }
        if (evt.getDisplayProp() != null) {
            record("display(" + host.FormHost.str(evt.getDisplayProp()) + ")");
        }
    }

    /**
     * The host's part: the user opens the F7 list (beforeF7Select may cancel or narrow it), picks the
     * rows of these keys, and the field takes them; then afterF7Select. Returns the list shown, or
     * null if a listener cancelled.
     */
    public ListShowParameter fireF7Select(List<Object> pks, int row) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(baseEntityId);
        lsp.setLookUp(true);
        // the F7 list answers the field that opened it
        kd.bos.form.CloseCallBack callBack = new kd.bos.form.CloseCallBack(BasedataEdit.class.getName(), key);
        callBack.setControlKey(key);
        lsp.setCloseCallBack(callBack);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(this, row, lsp, property());
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(before);
        }
        if (before.isCancel()) {
            return null;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        Object value = pks.isEmpty() ? null : pks.get(0);
        if (baseEntityId != null && value != null) {
            DynamicObject obj = host.Store.byPk(baseEntityId, value);
            value = obj == null ? value : obj;
        }
        if (getModel() != null) {
            getModel().setValue(key, value, row);
        }
        AfterF7SelectEvent after = new AfterF7SelectEvent(this, rows);
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(after);
        }
        return lsp;
    }
}
