/*
 * Backs the theme editing form for bas_uitheme records, working with the ThemeOperationBar
 * control. When the form opens it loads the theme named by the pkid custom parameter and hands its
 * fields to the bar as a map, and after binding it embeds the preview form. The bar then raises
 * saveTheme or restoreTheme custom events carrying JSON. Both events need the same save
 * permission. Save validates the data, writes the record and reports a new id back to the bar.
 * Restore overwrites the content with the stored default and pushes the result back to the bar.
 */
package kd.bos.base.formplugin;

import com.google.gson.Gson;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.svc.control.ThemeOperationBar;

public class BaseThemeEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(BaseThemeEditPlugin.class);
    private static final String BAS_UITHEME ="bas_uitheme";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String CONTENT = "content";
    private static final String NUMBER = "number";
    private static final String COLOR = "color";
    private static final String VERSION = "version";
    private static final String VER = "ver";
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String THEMEOPERATIONBARAP = "themeoperationbarap";
    /**
     * Characters that codes and theme names may not contain: double quote, single quote,
     * ampersand, less-than and greater-than. isContainSpecialChar rejects a value that holds any
     * one of them.
     */
    private static final String[] FBS_ARR = {"\"", "'", "&", "<", ">"};
    /**
     * Fills the operation bar when the form opens. With a pkid custom parameter the stored theme
     * is loaded and its fields are copied into the map; without one the bar gets an empty map. The
     * record's version field is sent under the key ver, which saveTheme reads back.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 从列表根据id查询并返回
        Map<String, Object> result = new HashMap<>(0);
        String pkid = (String) this.getView().getFormShowParameter().getCustomParam("pkid");
        if(pkid != null){
            DynamicObject userThemeInfo = BusinessDataServiceHelper.loadSingle(pkid, BAS_UITHEME);
            String id =  userThemeInfo.getString(ID);
            Object name =  userThemeInfo.get(NAME);
            String content =  userThemeInfo.getString(CONTENT);
            result.put(ID, id);
            result.put(NUMBER, userThemeInfo.getString(NUMBER));
            result.put(NAME, name);
            result.put(VER, userThemeInfo.getString(VERSION));
            result.put(COLOR, userThemeInfo.getString(COLOR));
            result.put("isPreset", userThemeInfo.getBoolean("ispreset"));
            // Content is stored as a JSON string and sent as a parsed map. If parsing fails the
            // error is logged and the content key is left out, instead of aborting the load.
            try{
                Gson gson = new Gson();
                Map<String,Object> mapContent = gson.fromJson(content, Map.class);
                result.put(CONTENT, mapContent);
            }catch (Exception ex){
                logger.info("gson parse fromJson error", ex);
            }
        }

        ThemeOperationBar themeOperationBar = this.getControl(THEMEOPERATIONBARAP);
        themeOperationBar.initThemeInfo(result);
    }

    /**
     * Handles events raised by the operation bar. Both handled keys need the same save permission,
     * and a failed check shows an error and does nothing else. Other keys are ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String data = e.getEventArgs();
        if("saveTheme".equals(key)){
            if(!checkSavePermItem()){
                this.getView().showErrorNotification(ResManager.loadKDString("无“主题定制”的“保存”权限，请联系管理员。", "BaseThemeEditPlugin_6", BOS_PORTAL_PLUGIN));
                return;
            }
            saveTheme(data);
        }else if("restoreTheme".equals(key)){
            if(!checkSavePermItem()){
                this.getView().showErrorNotification(ResManager.loadKDString("无“主题定制”的“保存”权限，请联系管理员。", "BaseThemeEditPlugin_6", BOS_PORTAL_PLUGIN));
                return;
            }
            // restoreTheme sends a JSON array. Only the id of the first element is used, and an
            // empty or null list leaves the theme unchanged.
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(data, List.class);
            if(!CollectionUtils.isEmpty(dataList)){
                Object id = dataList.get(0).get(ID);
                restoreToDefaultTheme(id);
            }
        }
    }

    /**
     * Checks the current user's permission on bas_uitheme, within the app the form was opened
     * with, for the permission item given by the fixed string.
     */
    private boolean checkSavePermItem() {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        return PermissionServiceHelper.checkPermission(userId, appId, BAS_UITHEME, "0=KX5+QVF5+R" );
    }

    /**
     * Parses the bar's JSON, validates it field by field and saves it. Each failed check shows a
     * tip and returns before anything is written. A map with no id creates a new record; otherwise
     * the existing record is loaded and overwritten.
     */
    private void saveTheme(String data){
        Map<String, Object> map;
        try{
            map = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
        }catch (Exception e){
            logger.info("SerializationUtils.fromJsonString error", e);
            this.getView().showTipNotification(ResManager.loadKDString("主题内容有误，请检查。", "BaseThemeCusFormPlugin_1", BOS_PORTAL_PLUGIN));
            return;
        }
        Object id = map.get(ID);
        DynamicObject userThemeInfo;
        if(id != null){
            userThemeInfo = BusinessDataServiceHelper.loadSingle(id, BAS_UITHEME);
        }else{
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(BAS_UITHEME);
            userThemeInfo = new DynamicObject(dt);
        }
        Object number = map.get(NUMBER);
        if(number == null || StringUtils.isEmpty(number.toString())){
            this.getView().showTipNotification(ResManager.loadKDString("请填写编码。", "BaseThemeEditPlugin_0", BOS_PORTAL_PLUGIN));
            return;
        }
        String num = number.toString();
        // Codes are limited to 30 characters, so a 31-character code is refused here.
        if(num.length()>30){
            this.getView().showTipNotification(ResManager.loadKDString("编码长度不能大于30。", "BaseThemeEditPlugin_7", BOS_PORTAL_PLUGIN));
            return;
        }
        if(isContainSpecialChar(num)){
            this.getView().showTipNotification(ResManager.loadKDString("编码不能包含特殊符号。", "BaseThemeEditPlugin_9", BOS_PORTAL_PLUGIN));
            return;
        }
        // The duplicate check passes only when no record has this code or the record found is the
        // one being edited. For a new theme the id is null, so String.valueOf gives "null" and any
        // existing record with the code counts as a clash.
        String pkid = getThemeIdByNum(num);
        if(pkid != null && !pkid.equals(String.valueOf(id))){
            this.getView().showTipNotification(ResManager.loadKDString("编码不能重复。", "BaseThemeEditPlugin_1", BOS_PORTAL_PLUGIN));
            return;
        }
        Object isPreset = map.get("isPreset");
        Object name = map.get(NAME);
        // The name may arrive as a language-to-text map or as a single value. A single value such
        // as "Blue" becomes {"": "Blue"}, so the length and character checks below treat it the
        // same way, and null becomes an empty map.
        Map<String,String> lacalName = name instanceof Map ? (Map<String, String>) name : name == null ? new HashMap<>(0) : Map.of("", name.toString());
        // Preset themes may be saved without a name in the current language; every other theme
        // needs one.
        if((isPreset == null || !"true".equals(isPreset.toString())) && isNameEmpty(name)){
            this.getView().showTipNotification(ResManager.loadKDString("请填写当前语言主题名称。", "BaseThemeEditPlugin_2", BOS_PORTAL_PLUGIN));
            return;
        }
        for (Map.Entry<String, String> entry : lacalName.entrySet()){
            String value = entry.getValue() == null ? "" : entry.getValue();
            if(value.length()>50){
                this.getView().showTipNotification(ResManager.loadKDString("主题名称长度不能大于50。", "BaseThemeEditPlugin_8", BOS_PORTAL_PLUGIN));
                return;
            }
            if(isContainSpecialChar(value)){
                this.getView().showTipNotification(ResManager.loadKDString("主题名称不能包含特殊符号。", "BaseThemeEditPlugin_10", BOS_PORTAL_PLUGIN));
                return;
            }
        }
        Object content = map.get(CONTENT);
        if(content == null || StringUtils.isEmpty(content.toString())){
            this.getView().showTipNotification(ResManager.loadKDString("主题内容不能为空。", "BaseThemeEditPlugin_3", BOS_PORTAL_PLUGIN));
            return;
        }
        Object color = map.get(COLOR);
        if(color == null || StringUtils.isEmpty(color.toString())){
            this.getView().showTipNotification(ResManager.loadKDString("主题色不能为空。", "BaseThemeEditPlugin_5", BOS_PORTAL_PLUGIN));
            return;
        }
        userThemeInfo.set(NUMBER,number);
        userThemeInfo.set(NAME,name);
        userThemeInfo.set(COLOR, color);
        userThemeInfo.set(VERSION, map.get(VER));
        // Content arrives as parsed JSON and is stored back as a JSON string, which is the form
        // afterCreateNewData parses. Saving also marks the theme enabled.
        userThemeInfo.set(CONTENT, SerializationUtils.toJsonString(content));
        userThemeInfo.set("enable",1);
        SaveServiceHelper.save(new DynamicObject[] {userThemeInfo});
        // A new record gets its id only when it is saved, so the bar is told that id. Later saves
        // then send it and update the same record instead of creating another.
        if(id == null){
            String newId = userThemeInfo.getString("id");
            ThemeOperationBar themeOperationBar = this.getControl(THEMEOPERATIONBARAP);
            themeOperationBar.updateThemeId(newId);
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BaseThemeEditPlugin_4", BOS_PORTAL_PLUGIN));
    }

    /**
     * A null or empty name counts as empty. For a language map only the entry for the current
     * request language counts, so a map holding only another language's text is empty. Any other
     * non-empty value is not empty.
     */
    private boolean isNameEmpty(Object name) {
        if(name == null || StringUtils.isEmpty(name.toString())){
            return true;
        }
        if(name instanceof Map){
            Map<String,String> langName = (Map<String, String>) name;
            String localName = langName.get(RequestContext.get().getLang().name());
            return StringUtils.isEmpty(localName);

        }
        return false;
    }

    /**
     * Returns the id of a bas_uitheme record with the given code, loading only the id field, or
     * null when none exists.
     */
    private String getThemeIdByNum(String number){
        QFilter qFilter = new QFilter(NUMBER, "=", number);
        DynamicObject data = BusinessDataServiceHelper.loadSingle(BAS_UITHEME, "id", new QFilter[]{qFilter});
        if(data != null){
            return data.getString("id");
        }
        return null;
    }

    /**
     * Each time data is bound, opens the theme preview form inside the previewflexpanelap
     * container.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bas_uitheme_preview");
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("previewflexpanelap");
        this.getView().showForm(fsp);
    }

    /**
     * Resets a theme's content to the value kept in its defaultvalue field. The record's content
     * is overwritten and saved, and the bar gets the same map as on load but with the default
     * content. Other fields stay as stored, and a null id does nothing.
     */
    private void restoreToDefaultTheme(Object pkid) {
        if(pkid == null){
            return;
        }
        Map<String, Object> result = new HashMap<>(0);
        DynamicObject userThemeInfo = BusinessDataServiceHelper.loadSingle(pkid, BAS_UITHEME);
        String id =  userThemeInfo.getString(ID);
        Object name =  userThemeInfo.get(NAME);
        String content =  userThemeInfo.getString("defaultvalue");
        result.put(ID, id);
        result.put(NUMBER, userThemeInfo.getString(NUMBER));
        result.put(NAME, name);
        result.put(VER, userThemeInfo.getString(VERSION));
        result.put(COLOR, userThemeInfo.getString(COLOR));
        result.put("isPreset", userThemeInfo.getBoolean("ispreset"));
        // As on load, a parse failure only drops content from the map; the saved record still
        // receives the raw default string.
        try{
            Gson gson = new Gson();
            Map<String,Object> mapContent = gson.fromJson(content, Map.class);
            result.put(CONTENT, mapContent);
        }catch (Exception ex){
            logger.info("gson parse fromJson error", ex);
        }

        userThemeInfo.set(CONTENT, content);
        SaveServiceHelper.save(new DynamicObject[] {userThemeInfo});

        ThemeOperationBar themeOperationBar = this.getControl(THEMEOPERATIONBARAP);
        themeOperationBar.restoreToDefaultTheme(result);
    }

    private boolean isContainSpecialChar(String cardTitleLocaleStr) {
        for (String key : FBS_ARR) {
            if (cardTitleLocaleStr.contains(key)) {
                return true;
            }
        }
        return false;
    }
}
