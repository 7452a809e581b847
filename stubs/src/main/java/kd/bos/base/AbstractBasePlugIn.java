// Stand-in for the host platform: the base of base-data edit form plug-ins.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
