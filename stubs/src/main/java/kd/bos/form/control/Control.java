// Stand-in for the host platform: a control of a form, created on demand by key; it keeps the
// listeners registered on it and records what plug-ins ask of it on its view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private boolean invisible;

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Joins the control to a view; a control made by a plug-in is then found by its key. */
    public void setView(IFormView view) {
        this.view = view;
        if (view instanceof host.FormHost.Registry && key != null) {
            ((host.FormHost.Registry) view).putControl(key, this);
        }
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setMustInput(boolean mustInput) {
        record("setMustInput(" + mustInput + ")");
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** The host's part: a click on the control reaches its click listeners. Returns how many heard it. */
    public int fireClick(java.util.Map<String, Object> params) {
        EventObject evt = new ClickEvent(this, params);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
        return clickListeners.size();
    }

    /** The host's part: the user types text into the control (editors keep it; others ignore it). */
    public void input(String text) {
        throw new IllegalArgumentException(key + " takes no typed text");
    }

    /** Writes a line on the view's record: "key.what". */
    protected void record(String what) {
        if (view instanceof host.FormHost.Registry) {
            ((host.FormHost.Registry) view).record(key + "." + what);
        }
    }

    protected static String str(Object value) {
        return host.FormHost.str(value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + key + ")";
    }
}
