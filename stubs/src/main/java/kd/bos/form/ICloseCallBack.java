// Stand-in for the host platform: a close callback handled outside a form plug-in.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent e);
}
