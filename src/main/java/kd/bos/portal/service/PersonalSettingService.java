/*
 * Reads and writes one user's appearance mode in the bos_user_params_config entity, keyed by user
 * id. modifyAppearanceMode loads the user's row, or creates a new row carrying the user id when
 * none exists, then sets the value and saves it. getAppearanceMode queries the same field and
 * returns an empty string when the user has no row.
 */
package kd.bos.portal.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.NewPortalUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.DisCardUtil;

public class PersonalSettingService {

    private static final Log logger = LogFactory.getLog(NewPortalUtils.class);

    private static final String BOS_USER_PARAMS_CONFIG = "bos_user_params_config";

    private static final String APPEARANCEMODE = "appearancemode";

    private static final String USERID = "userid";

    public void modifyAppearanceMode(long userId, String value) {
        String propertyName = APPEARANCEMODE;
        QFilter filter = new QFilter(USERID,"=",userId);
        // Only the appearancemode field is loaded for the row whose userid matches; null means
        // this user has never stored a setting.
        DynamicObject userConfig = BusinessDataServiceHelper.loadSingle(BOS_USER_PARAMS_CONFIG,propertyName,new QFilter[]{filter});
        // no config for this user yet: create one
        if(userConfig == null) {
            DynamicObjectType dt= EntityMetadataCache.getDataEntityType(BOS_USER_PARAMS_CONFIG);
            userConfig = new DynamicObject(dt);
            userConfig.set(USERID,userId);
            userConfig.set(propertyName,value);
        }
        else {
            userConfig.set(propertyName,value);
        }
        try {
            // Save errors do not propagate: the catch only calls DisCardUtil.discard(), so a
            // caller cannot tell whether the value was stored.
            SaveServiceHelper.save(new DynamicObject[] {userConfig});
        }catch(Exception e) {
            DisCardUtil.discard();
        }

    }

    public String getAppearanceMode(long userId){
        QFilter filter = new QFilter(USERID,"=",userId);
        DynamicObject userConfig = QueryServiceHelper.queryOne(BOS_USER_PARAMS_CONFIG,APPEARANCEMODE,new QFilter[]{filter});
        if(userConfig == null){
            // An empty string, not null, stands for "no stored mode".
            return "";
        }
        String mode = userConfig.getString(APPEARANCEMODE);
        return mode;
    }

}
