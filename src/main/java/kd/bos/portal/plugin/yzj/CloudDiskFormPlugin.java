/*
 * YZJ cloud disk page whose initialize fixes the app id and form id instead of looking them up.
 */
package kd.bos.portal.plugin.yzj;

/**
 * 云之家云盘插件
 */
public class CloudDiskFormPlugin extends BaseYZJPlugin {

    private static final String APPID="101091498";

    private static final String formId = "wklw_t_apphome";

    @Override
    public void initialize() {
        this.setAppID(APPID);
        this.setFormId(formId);
    }


}
