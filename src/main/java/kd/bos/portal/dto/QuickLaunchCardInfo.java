/*
 * One entry of the quick launch card, either a menu or a link. The id, name and description are
 * set only through a constructor. Only the icon and index can change afterwards.
 */
package kd.bos.portal.dto;

/**
 * 快速发起卡片中的一个入口（菜单或链接）
 */
public class QuickLaunchCardInfo {
    /** 菜单ID或链接ID */
    private String id;
    /** 名称 */
    private String name;
    /** 描述 */
    private String description;
    /** 图标 */
    private String iconUrl;
    /** 应用ID */
    private String appId;
    /** 序号 */
    private String index;

    /**
     * The four-argument form leaves appId and index null.
     */
    public QuickLaunchCardInfo(String id, String name, String description, String iconUrl) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
    }

    /**
     * Delegates to the four-argument constructor first, then adds the owning app id.
     */
    public QuickLaunchCardInfo(String id, String name, String description, String iconUrl, String appId) {
        this(id, name, description, iconUrl);
        this.appId = appId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * index has a setter but no getter, so it cannot be read back through this class.
     */
    public void setIndex(String index) {
        this.index = index;
    }
}
