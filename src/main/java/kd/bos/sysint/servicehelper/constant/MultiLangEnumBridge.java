/*
 * Makes the platform's multi-language enum text holder available in this package, passing all
 * three arguments unchanged to the parent constructor.
 */
package kd.bos.sysint.servicehelper.constant;

/**
 * 枚举项的多语言文本，按资源键取当前语言的文本
 */
public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
