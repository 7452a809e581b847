// Stand-in for the host platform: the licence service. It always refuses: no licence, no mode, no apps.
package kd.bos.license.api;

public interface ILicenseService {
    default int getModeType() {
        return 0;
    }
}
