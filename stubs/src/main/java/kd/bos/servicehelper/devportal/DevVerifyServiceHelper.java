// Stand-in for the host platform: this environment is not an OEM one.
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {
    public static boolean isOEMEnv() {
        return false;
    }
}
