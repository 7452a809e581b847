// Stand-in for the host platform: apps' design metadata, from the store entity "bos_devportal_bizapp"
// (see AppMetadata).
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetaServiceHelper {
    /** The app with this id; the second argument (whether to take the extended metadata) is not used. */
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean extended) {
        return new AppMetadata(BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp"));
    }
}
