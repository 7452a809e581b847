// Stand-in for the host platform: the system parameter service, over the public parameters of
// SystemParamServiceHelper (the table t_bas_sysparameter).
package kd.bos.mservice.sysparam;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public interface SystemParamService {

    default Object loadPublicParameterFromCache(String key) {
        return SystemParamServiceHelper.getPublicParameter(key);
    }
}
