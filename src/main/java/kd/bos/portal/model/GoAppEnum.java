package kd.bos.portal.model;

/**
 * 打开应用的方式
 */
public enum GoAppEnum {

	/**
	 * 新门户：在当前主页中打开
	 */
	NewPortalOpen,

	/**
	 * 新门户：在新窗口打开
	 */
	NewPortalNewWindowOpen,

	/**
	 * 旧门户：在当前主页中打开
	 */
	OldPortalOpen
}
