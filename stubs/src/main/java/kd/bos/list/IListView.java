// Stand-in for the host platform: a list view; its rows and selection come from the store.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    Object getFocusRowPkId();
}
