/*
 * Shared key names for the shortcut feature: the bd_shortcuts entity and its entry fields, toolbar
 * button keys, and the bd_advancesetting entity with its four switches and form keys.
 */
package kd.bos.shortcut;

public interface ShortcutsConst {
    String ENTITY_NAME = "bd_shortcuts";
    String BOS_SHORTCUT_QUICKINPUT = "bos_shortcut_quickinput";
    String ENTRYENTITY_NAME = "entryentity";
    String OPERATION_NUMBER = "operationnum";
    String OPERATIONTYPE = "operationtype";
    String TYPE = "type";
    String SHORTCUT = "shortcut";
    String DEFAULTSHORTCUT = "defaultshortcut";
    String OPINSTRUCTIONS = "opinstructions";
    String MODIFIER = "modifier";
    String MODIFY_DATE = "modifydate";
    String KEYCODE = "keycode";
    String ISSYSTEM = "issystem";
    String DEFAULTKEYCODE = "defaultkeycode";

    String SAVE = "btn_save";
    String RESET = "btn_reset";
    String CLOSE = "btn_close";
    String BARITEMAP_DEL = "baritemap_del";
    String BTN_ADADVANCE = "btn_adadvance";
    String TOOLBAR = "toolbarap";
    
    String CONTINUE_RESET = "continue_reset";
    String CONTINUE_CLOSE = "continue_close";

    /**
     * Field list for loading shortcut records, paired with orderBys for creation order; besides
     * the single-field constants above it includes createdate and the two multi-language fields.
     */
    String selectProperties = "id,operationnum,type,shortcut,defaultshortcut,opinstructions,keycode,modifier,createdate,modifydate,issystem,operationtype,defaultkeycode,mulilang_type,mulilang_des";
    String orderBys = "createdate";

    String BD_ADVANCESETTING = "bd_advancesetting";
    /**
     * Constant names differ from the stored keys: ENTER is nextfield, LIST_ENTER is
     * nextfieldentry, PULLDOWN_ENTER is autotonext and LIST_CHECK is autoaddentry.
     */
    String ENTER = "nextfield";
    String LIST_ENTER = "nextfieldentry";
    String PULLDOWN_ENTER = "autotonext";
    String LIST_CHECK = "autoaddentry";
    /**
     * Same field list that ShortcutsAdSettingFormPlugin passes as a literal when loading a user's
     * settings.
     */
    String Properties = "id,nextfield,nextfieldentry,autotonext,autoaddentry";
    /**
     * Form key refreshed by updateView in that plugin, distinct from the stored entity
     * bd_advancesetting.
     */
    String BOS_ADVANCESETTING = "bos_advancesetting";
    String BTN_CONFIRM = "btn_confirm";
    String MULILANG_TYPE = "mulilang_type";
    String MULILANG_DES = "mulilang_des";

}
