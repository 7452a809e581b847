/*
 * Maps the running environment to a numeric product type. When DevVerifyServiceHelper.isOEMEnv()
 * is true a fixed id is used; otherwise the id is chosen from the mode type reported by the
 * license service.
 */
package kd.bos.portal.util;

import kd.bos.license.api.ILicenseService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

public class ProductUtil {
    //标准版类型
    public static final int STANDARD_PRODUCT = 68;
    //星空旗舰版类型
    public static final int GALAXY_PRODUCT = 93;
    //星辰类型
    public static final int CONSTELLATION_PRODUCT = 3;

    /**
     * 获取产品类型
     */
    public static int getProductType(){
        int productId;
        boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
        if (oemEnv) {
            //非标，标准产品
            productId = 87;
        }
        else {
            ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
            int modelType = licenseService.getModeType();
            // Mode type 1 gives 68. Mode type 2 or 4 gives 93. Any other value, such as 0 or 3,
            // falls to 3.
            if (modelType == 1) {
                productId = STANDARD_PRODUCT;
            }
            else if (modelType == 2 || modelType == 4) {
                productId = GALAXY_PRODUCT;;
            }
            else {
                productId       = CONSTELLATION_PRODUCT;
            }
        }
        return productId;
    }
}
