// Stand-in for the host platform: the design metadata of the common-function control (a user's frequently
// used menus).
package kd.bos.ext.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class CommonFunctionControlAp extends ControlAp {

    @Override
    protected String getType() {
        return "commonfunction";
    }
}
