// Stand-in for the host platform: a plug-in that also answers web API calls on a bill.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }
}
