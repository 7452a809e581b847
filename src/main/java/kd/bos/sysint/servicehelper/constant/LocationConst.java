/*
 * Enumerates four help and search locations, each pairing a string code with a multi-language
 * display name built from a Chinese default text, a resource key and the module name held in the
 * nested Constants class; callers read the code through code().
 */
package kd.bos.sysint.servicehelper.constant;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum LocationConst {
    //搜索
    SEARCH("search",new MultiLangEnumBridge("搜索", "LocationConst_0", Constants.BOS_SYSINTEG_SERVICEHELPER)),
    //页面级帮助
    PAGE_HELP("pageHelp", new MultiLangEnumBridge("页面级帮助", "LocationConst_1", Constants.BOS_SYSINTEG_SERVICEHELPER)),
    //应用级帮助
    APP_HELP("appHelp", new MultiLangEnumBridge("应用级帮助", "LocationConst_2", Constants.BOS_SYSINTEG_SERVICEHELPER)),
    //新特性帮助
    NEW_FEATURES_HELP("newFeaturesHelp", new MultiLangEnumBridge("新特性帮助", "LocationConst_3", Constants.BOS_SYSINTEG_SERVICEHELPER)),

    /**
     * The lone semicolon ends the constant list so the constructor and fields can follow.
     */
    ;
    LocationConst(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }
    private String code;
    private MultiLangEnumBridge bridge;
    private static class Constants {
        private static final String BOS_SYSINTEG_SERVICEHELPER = "bos-sysinteg-servicehelper";
    }
    public String code() {
        return code;
    }

}
