/*
 * Entity and field keys for a user's marked menus: user, app, menu, creation time and sequence.
 */
package kd.bos.portal.constant;

public interface UserMarkedMenuConst {

  String MAIN_ENTITYTYPE = "portal_usermarkedmenu";

  String PROP_USER = "user";
  
  String PROP_APP = "bizapp";
  
  String PROP_MENU = "menu";

  String PROP_CREATETIME = "createtime";
  
  String PROP_SEQ = "markedseq";
}
