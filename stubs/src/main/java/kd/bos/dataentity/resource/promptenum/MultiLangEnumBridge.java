// Stand-in for the host platform: a resource text kept by key, loaded in the current language.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements java.io.Serializable {
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge() {
        this(null, null, null);
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
