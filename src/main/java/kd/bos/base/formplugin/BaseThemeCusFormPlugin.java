/*
 * Validates and saves a UI theme edited as JSON text and then refreshes the client's theme.
 * afterBindData copies the stored JSON from the hidden content field into the code editor.
 * beforeItemClick checks the editor text when Save is clicked and writes it back to the hidden
 * field along with the extracted colour, cancelling the click on any failed rule. afterDoOperation
 * runs after a successful save and sends the current user's theme to the client.
 */
package kd.bos.base.formplugin;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 主题定制插件
 */
public class BaseThemeCusFormPlugin extends AbstractFormPlugin {
    /**
     * Records JSON parse failures, including the rejected text, at info level.
     */
    private static final Log logger = LogFactory.getLog(BaseThemeCusFormPlugin.class);

    private final static String KEY_HIDE_JSON_KEY = "content"; //隐藏的json控件，不直接显示
    private final static String KEY_COLOR_KEY = "color"; //隐藏的颜色
    private final static String KEY_JSON_KEY = "jsonedit";//json框
    private final static String KEY_MAINBAR = "toolbarap";  //菜单栏
    private final static String BTN_SAVE = "bar_save";
    private final static String KEY_ISDEFAULT_KEY = "isdefault";
    private final static String KEY_ENABLE_KEY = "enable";
    private final static String TBL_NAME = "T_BAS_UITheme";//表名

    private static final String KEY_NUMBER_KEY = "number";
    private static final String KEY_THEME_TYPE = "ispreset";
    public static final String BOS_BASE_FORMPLUGIN = "bos-portal-plugin";

    /**
     * Listens to the toolbar so that beforeItemClick can check the Save button before the save
     * operation starts.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{KEY_MAINBAR});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The code editor does not store its own value, so its text is loaded here from the hidden
        // content field on each bind.
        Object json = this.getModel().getValue(KEY_HIDE_JSON_KEY);
        if (StringUtils.isNotBlank(json)) {
            CodeEdit codeEdit = this.getView().getControl(KEY_JSON_KEY);
            codeEdit.setText(json.toString());
        }
        Object isPreset = this.getModel().getValue(KEY_THEME_TYPE);
        // For preset themes the editor's control metadata is updated with the fixed entry shown,
        // leaving the stored JSON untouched.
        if (StringUtils.isNotBlank(isPreset) && Boolean.parseBoolean(isPreset.toString())) {
            Map<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("l", -1);
            getView().updateControlMetadata(KEY_JSON_KEY, jsonMap);
        }
    }

    /**
     * Every failed check calls validReturn, which shows a tip and cancels the click, so the save
     * operation never starts; the checks run in order and stop at the first failure.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (StringUtils.equals(BTN_SAVE, evt.getItemKey())) {
            CodeEdit codeEdit = this.getView().getControl(KEY_JSON_KEY);
            boolean type = Boolean.parseBoolean(this.getModel().getValue(KEY_THEME_TYPE).toString());
            String json = codeEdit.getText();
            if (StringUtils.isBlank(json)) {
                validReturn(evt, ResManager.loadKDString("‘主题内容’不能为空。",
                        "BaseThemeCusFormPlugin_0", BOS_BASE_FORMPLUGIN, new Object[0]));
                return;
            }

            // Preset themes skip parsing, so their content and colour fields are not rewritten
            // from the editor. For custom themes the text is copied into the hidden field before
            // validation, and it stays there even when a later check cancels the save.
            if (!type && StringUtils.isNotBlank(json)) {
                this.getModel().setValue(KEY_HIDE_JSON_KEY, json);
                Map<String, Object> theme = null;
                try {
                    Gson gson = new Gson();
                    Map<String, Object> map = gson.fromJson(json, Map.class);
                    // The map used comes from fastjson's parse; a top-level array or a non-object
                    // "theme" value throws ClassCastException, which the catch below reports as
                    // invalid content.
                    map = (Map<String, Object>) JSON.parse(json);
                    theme = (Map<String, Object>) map.get("theme");
                } catch (Exception e) {
                    logger.info("json转换成map异常, json内容:" + json, e);
                    validReturn(evt, ResManager.loadKDString("主题内容有误，请检查。",
                            "BaseThemeCusFormPlugin_1", BOS_BASE_FORMPLUGIN, new Object[0]));
                    return;
                }

                if (theme == null) {
                    validReturn(evt, ResManager.loadKDString("主题内容必须包含theme。",
                            "BaseThemeCusFormPlugin_2", BOS_BASE_FORMPLUGIN, new Object[0]));
                    return;
                }
                if (StringUtils.isBlank(theme.get("@theme-color"))) {
                    validReturn(evt, ResManager.loadKDString("主题内容必须包含主题颜色@theme-color。",
                            "BaseThemeCusFormPlugin_3", BOS_BASE_FORMPLUGIN, new Object[0]));
                    return;
                }
                // Spaces are removed before storing, so "rgb(24, 144, 255)" is saved as
                // "rgb(24,144,255)".
                String color = (String) theme.get("@theme-color");
                this.getModel().setValue(KEY_COLOR_KEY, color.replace(" ", ""));
            }

            Object isDefault = this.getModel().getValue(KEY_ISDEFAULT_KEY);
            Object number = this.getModel().getValue(KEY_NUMBER_KEY);
            Object enable = this.getModel().getValue(KEY_ENABLE_KEY);
            // An enable value of "0" marks a disabled theme, which cannot be saved from this form.
            if (StringUtils.isNotBlank(enable) && "0".equals(enable.toString())) {
                validReturn(evt, ResManager.loadKDString("请先启用主题，禁用状态不允许修改。",
                        "BaseThemeCusFormPlugin_4", BOS_BASE_FORMPLUGIN, new Object[0]));
                return;
            }

            Long id = (Long) this.getModel().getValue("id");
            // Saving a non-default theme is allowed only when some other record is default.
            // Example: saving theme 7 with isdefault false while the cached default is theme 7
            // makes isExistedDefault return FALSE, so the save is refused.
            if (StringUtils.isNotBlank(isDefault) && !Boolean.parseBoolean(isDefault.toString())) {
                if (Boolean.TRUE.equals(!isExistedDefault(id))) {
                    validReturn(evt, ResManager.loadKDString("请先启用一个默认主题，必须有一个默认主题。",
                            "BaseThemeCusFormPlugin_5", BOS_BASE_FORMPLUGIN, new Object[0]));
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only a successful save refreshes the client; failed or other operations leave the
        // current theme in place.
        if (StringUtils.equals("save", formOperate.getOperateKey())) {
            OperationResult opResult = args.getOperationResult();
            if (opResult != null && opResult.isSuccess()) {
                switchTheme();
            }
        }
    }

    /**
     * Looks up the theme number and version for the current user and queues a "modifyTheme" client
     * action carrying that map, so the browser re-applies its theme.
     */
    private void switchTheme() {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> defaultThemeMap = UserServiceHelper.getUserThemeNumAndVerNew(userId);
        proxy.addAction("modifyTheme", defaultThemeMap);
    }

    private void validReturn(BeforeItemClickEvent evt, String msg) {
        this.getView().showTipNotification(msg);
        evt.setCancel(true);
    }

    /**
     * Returns TRUE only when a default theme is found in the cache and its id differs from the
     * given id; it returns FALSE when no default exists or when the default found is the given
     * record.
     */
    private Boolean isExistedDefault(Long id) {
        //必须有一个默认主题
        QFilter[] qFilter = new QFilter[1];
        qFilter[0] = new QFilter(KEY_ISDEFAULT_KEY, "=", Boolean.TRUE);
        DynamicObject themeObj = BusinessDataServiceHelper.loadSingleFromCache("bas_uitheme", qFilter);
        if (themeObj != null) {
            Long themeId = themeObj.getLong("id");
            if (!id.equals(themeId)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

}
