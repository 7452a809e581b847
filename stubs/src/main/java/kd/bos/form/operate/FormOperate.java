// Stand-in for the host platform: an operation invoked on a form (save, delete, a custom key, ...).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final String type;
    private final IFormView view;
    private final OperateOption option = OperateOption.create();
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public FormOperate(String operateKey, String type, IFormView view) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
