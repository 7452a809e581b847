/*
 * Reads and writes MC data keyed by the current tenant id. Each call creates a new LoginMCService,
 * and any exception is rethrown as a KDException that carries only its message.
 */
package kd.bos.portal.util;

import kd.bos.context.RequestContext;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkInternal;

public class LoginMCServiceUtil {

    public static LoginMCService getMcService() {
        return LoginMCService.create();
    }

    public static void saveMcData(String key, String value){
        try {
            getMcService().setMCData(RequestContext.get().getTenantId(), key, value);
        } catch (Exception e) {
            throw new KDException(e.getMessage());
        }
    }

    @SdkInternal
    public static String getMcData(String key){
        try {
            // Whatever the service returns, null included, is passed straight to the caller;
            // LoginConfigUtils relies on this as its fallback.
            return getMcService().getMCData(RequestContext.get().getTenantId(), key);
        } catch (Exception e) {
            throw new KDException(e.getMessage());
        }
    }

}
