// Stand-in for the host platform: the developer (ISV) of this environment, as ISVServiceHelper gives it
// (the store entity "host_isv").
package kd.bos.isv;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return kd.bos.servicehelper.ISVServiceHelper.getISVInfo();
    }
}
