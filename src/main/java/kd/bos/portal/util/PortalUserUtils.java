/*
 * Reads portal user data: the name of a business partner in the current locale, and the record
 * that holds a user's default organisation and business partner.
 */
package kd.bos.portal.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 门户用户工具类：商务伙伴名称、用户默认商务伙伴
 */
public class PortalUserUtils {

    private static final String BD_BIZPARTNER = "bd_bizpartner";

    private static final String BAS_USERDEFAULTORG = "bas_userdefaultorg";

    /**
     * 商务伙伴名称，未选商务伙伴（id 为 0）或查不到时返回 null
     */
    public static String getBusPartnerName(long busPartnerId) {
        if (busPartnerId == 0L) {
            return null;
        }
        // Loads only the name field, and reads it from the cache.
        DynamicObject busPartner = BusinessDataServiceHelper.loadSingleFromCache(busPartnerId, BD_BIZPARTNER, "name");
        if (busPartner == null) {
            return null;
        }
        return busPartner.getLocaleString("name").getLocaleValue();
    }

    /**
     * 用户的默认组织与商务伙伴记录，没有时返回 null
     */
    public static DynamicObject loadUserDefaultBusPartner(long userId) {
        // Loads the user and bizpartner fields of the bas_userdefaultorg record, filtered by the
        // user id.
        return BusinessDataServiceHelper.loadSingle(BAS_USERDEFAULTORG, "user,bizpartner",
                new QFilter[]{new QFilter("user", "=", userId)});
    }
}
