// Stand-in for the host platform: the base of form plug-ins. The host hands it the view, then fires
// the form's events on it; the helpers register the plug-in as a listener on controls.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public IPageCache getPageCache() {
        return view == null ? null : view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Registers this plug-in as click listener of the controls. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = view.getControl(key);
            if (c != null) {
                c.addClickListener(this);
            }
        }
    }

    /** Registers this plug-in as item click listener of the toolbars or menus. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = view.getControl(key);
            if (c != null) {
                c.addItemClickListener(this);
            }
        }
    }
}
