// Stand-in for the host platform: the events the host fires on a list plug-in.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;

public interface IListPlugin extends IFormPlugin {
    default void setFilter(SetFilterEvent e) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    default void listRowClick(ListRowClickEvent evt) {
    }

    default void listRowDoubleClick(ListRowClickEvent evt) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    default void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    default void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }
}
