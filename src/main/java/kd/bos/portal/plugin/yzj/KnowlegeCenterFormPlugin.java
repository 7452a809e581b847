/*
 * YZJ knowledge centre page whose initialize fixes the app id and form id instead of looking them
 * up.
 */
package kd.bos.portal.plugin.yzj;

/**
 * 云之家知识中心对接插件
 */
public class KnowlegeCenterFormPlugin extends BaseYZJPlugin {

    private static final String APPID="10879";

    private static final String formId = "wklw_t_apphome";

    @Override
    public void initialize() {
        this.setAppID(APPID);
        this.setFormId(formId);
    }
}
