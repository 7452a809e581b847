/*
 * Mutable bean describing a menu for the favorites, recent and app menu panels, serialized to JSON
 * for the client. The constructor sets the six identifying fields. parentId and grayValid stay
 * null, favorite false and index 0 until their setters run.
 */
package kd.bos.portal.service.bo;

/**
 * 门户菜单项：收藏、最近使用及应用菜单面板展示用，序列化为 JSON 交给前端
 */
public class PortalMenuInfo {

	/**
	 * 节点id（与菜单id相同）
	 */
	private String id;
	/**
	 * Kept apart from id, although callers pass the same value.
	 */
	private String menuId;
	private String name;
	private String icon;
	private String appId;
	private String cloudId;
	/**
	 * Set only through the setter, after construction.
	 */
	private String parentId;
	/**
	 * 是否已收藏
	 */
	private boolean favorite;
	/**
	 * 收藏顺序
	 */
	private int index;
	/**
	 * 灰度发布验证
	 */
	private String grayValid;

	/**
	 * Takes id and menuId separately, so each caller decides both values.
	 */
	public PortalMenuInfo(String id, String menuId, String name, String icon, String appId, String cloudId) {
		this.id = id;
		this.menuId = menuId;
		this.name = name;
		this.icon = icon;
		this.appId = appId;
		this.cloudId = cloudId;
	}

	public String getId() {
		return id;
	}

	public String getMenuId() {
		return menuId;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getAppId() {
		return appId;
	}

	public String getCloudId() {
		return cloudId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getGrayValid() {
		return grayValid;
	}

	public void setGrayValid(String grayValid) {
		this.grayValid = grayValid;
	}
}
