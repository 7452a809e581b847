// Stand-in for the host platform: the organisation that holds parameters for the whole tenant.
package kd.bos.param;

public class ParameterOrgUtils {
    /** The root organisation: this host's default organisation (RequestContext, host.org). */
    public static long getParamRootOrgId() {
        return Long.getLong("host.org", 100000L);
    }
}
