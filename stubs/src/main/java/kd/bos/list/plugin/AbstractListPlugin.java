// Stand-in for the host platform: the base of list plug-ins; the list's rows and selection come from
// the store and the runner.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof IListView ? ((IListView) getView()).getSelectedRows() : new ListSelectedRowCollection();
    }
}
