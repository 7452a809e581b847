// Stand-in for the host platform: reads system parameters.
package kd.bos.param.service;

import java.util.Map;

public interface IParameterReaderService {
    /** All public parameters of the given parameter form. */
    Map<String, Object> loadPublicParameterFromCache(String formId);
}
