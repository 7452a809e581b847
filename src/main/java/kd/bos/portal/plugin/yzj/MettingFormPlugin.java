/*
 * YZJ meeting page whose initialize fixes the app id and form id instead of looking them up.
 */
package kd.bos.portal.plugin.yzj;

/**
 * 云之家会议
 */
public class MettingFormPlugin extends BaseYZJPlugin{

    private static final String APPID="101091433";

    private static final String formId = "wklw_t_apphome";

    @Override
    public void initialize() {
        this.setAppID(APPID);
        this.setFormId(formId);
    }


}
