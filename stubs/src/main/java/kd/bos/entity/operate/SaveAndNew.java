// Stand-in for the host platform: a form operation of the type "saveandnew" (save, then a new data entity).
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class SaveAndNew extends FormOperate {
    public SaveAndNew(String operateKey, IFormView view) {
        super(operateKey, "saveandnew", view);
    }
}
