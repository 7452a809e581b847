// Stand-in for the host platform: a list lets its plug-ins replace the provider of its rows.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
