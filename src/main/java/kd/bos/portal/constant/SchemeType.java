/*
 * Lists three scheme kinds, each pairing a stored code "1", "2" or "3" with a multi-language
 * display name. getValue and toString both yield the code. getSchemeType maps a code back to its
 * constant, and getName loads the localized label through the bridge under the bos-portal-plugin
 * project.
 */
package kd.bos.portal.constant;

import kd.bos.portal.model.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum SchemeType {
    SysDefScheme("1", new MultiLangEnumBridge("全局方案", "SchemeType_0", Constants.BOS_PORTAL_PLUGIN)), // 系统默认方案
    GroupScheme("2", new MultiLangEnumBridge("共享方案", "SchemeType_1", Constants.BOS_PORTAL_PLUGIN)), // 共享方案
    UserScheme("3", new MultiLangEnumBridge("个性方案", "SchemeType_2", Constants.BOS_PORTAL_PLUGIN)); // 个性方案

    /**
     * The stored code, which getSchemeType reads back.
     */
    private String value;

    private MultiLangEnumBridge bridge;

    private SchemeType(String pValue, MultiLangEnumBridge bridge) {
        this.value = pValue;
        this.bridge = bridge;
    }

    public String getValue() {
        return this.value;
    }

    private void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the code rather than the constant name, so concatenating SysDefScheme gives "1".
     */
    public String toString() {
        return this.value;
    }

    /**
     * Returns null for null and for any string other than "1", "2" or "3". For example "2" gives
     * GroupScheme and "4" gives null.
     */
    public static SchemeType getSchemeType(String value) {
        if (value == null) {
            return null;
        } else {
            SchemeType type = null;
            switch(value) {
                case "1":
                    type = SysDefScheme;
                    break;
                case "2":
                    type = GroupScheme;
                    break;
                case "3":
                    type = UserScheme;
                default:
            }

            return type;
        }
    }

    /**
     * Loads the label through the bridge on each call rather than caching it.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Holds the resource project name shared by all three bridges.
     */
    private static class Constants {
        private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    }
}
