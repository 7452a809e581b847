// Stand-in for the host platform: the outcome of a licence check.
package kd.bos.license.api;

public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }
}
