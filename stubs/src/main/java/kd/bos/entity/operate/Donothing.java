// Stand-in for the host platform: a form operation of the type "donothing" (no data change; plug-ins act).
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, IFormView view) {
        super(operateKey, "donothing", view);
    }
}
