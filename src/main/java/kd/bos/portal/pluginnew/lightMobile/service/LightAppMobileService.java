/*
 * renderApps reads the permitted apps and builds one clickable panel per app. It caches a map from
 * panel key to app id under a key per scene, then adds the panels to the scene's container. While
 * controls are looked up, controlBindClick creates a click-bound Container only for keys found in
 * that scene's cached map. click then turns the key back into an app id and opens the app's home
 * form in a floating window. For a given scene, rendering must therefore run before binding or
 * clicking, or no key resolves.
 */
package kd.bos.portal.pluginnew.lightMobile.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.portal.util.MyCurrentAppUtil;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 轻应用移动端：按场景（如首页 home）渲染用户有权限的应用入口、绑定入口的点击并处理点击。
 * <p>
 * 每个应用入口是一个可点击的面板（图标 + 名称），键为 "lightapp_" + 应用编码（小写）；入口与应用的对应关系按场景缓存在页面缓存中。
 * </p>
 */
public class LightAppMobileService {

    private static final Log logger = LogFactory.getLog(LightAppMobileService.class);

    /**
     * Resource project under which the tip texts are localized.
     */
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * 首页应用入口所在面板
     */
    private static final String HOME_APP_PANEL = "flexpanelap_apps";
    /**
     * 管理应用面板
     */
    private static final String MANAGE_APP_PANEL = "flexpanelap4";
    /**
     * 管理应用表单
     */
    private static final String FORM_MANAGE_APP = "bos_lightapp_mobmanage";
    private static final String APP_KEY_PREFIX = "lightapp_";
    /**
     * Prefix of the page cache key; the scene name is appended, giving "lightapp_keys_home" for
     * the home page.
     */
    private static final String PAGECACHE_APP_KEYS = "lightapp_keys_";
    /**
     * Image shown when an app has no image key.
     */
    private static final String DEFAULT_APP_IMAGE = "icons/pc/entrance/default_48_48.png";

    private final IFormView view;
    private final IPageCache pageCache;

    public LightAppMobileService(IFormView view, IDataModel model, IPageCache pageCache) {
        this.view = view;
        this.pageCache = pageCache;
    }

    /**
     * 首页：渲染用户有权限的应用入口
     */
    public void renderCustomControlHome() {
        renderApps("home", HOME_APP_PANEL);
    }

    private void renderApps(String scene, String panelKey) {
        JSONArray apps = new PortalUsableFuncUtil(view).getUserHasPerAppWithCache();
        // Insertion order keeps the cached keys in render order.
        Map<String, String> appKeys = new LinkedHashMap<>();
        List<Map<String, Object>> controls = new ArrayList<>();
        if (apps != null) {
            for (Object cloudAndApp : apps) {
                for (Object cloudOrApp : (JSONArray) cloudAndApp) {
                    JSONObject app = (JSONObject) cloudOrApp;
                    String appId = app.getString("id");
                    // Skips cloud header entries and entries with a blank id.
                    if (app.get("iscloud") != null || StringUtils.isBlank(appId)) {
                        continue;
                    }
                    // 控件标识为小写：应用编码，没有编码时用应用id
                    String appNumber = app.getString("number");
                    // For example, number "HR01" gives "lightapp_hr01", and no number with id
                    // "123" gives "lightapp_123". If two apps produce the same key, the later app
                    // id wins in the cache, but both panels are still added.
                    String key = (APP_KEY_PREFIX + (StringUtils.isBlank(appNumber) ? appId : appNumber)).toLowerCase();
                    appKeys.put(key, appId);
                    controls.add(createAppEntry(key, app).createControl());
                }
            }
        }
        // Written even when empty, so a new render replaces the keys from the previous one.
        pageCache.put(PAGECACHE_APP_KEYS + scene, SerializationUtils.toJsonString(appKeys));
        Container panel = view.getControl(panelKey);
        panel.addControls(controls);
        // The panel still receives an empty list; only the tip signals that there is nothing to
        // show.
        if (controls.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前用户没有可用的应用。", "LightAppMobileService_0", BOS_PORTAL_PLUGIN));
        }
    }

    /**
     * Builds a column panel with the image above the name, centered. The child keys derive from
     * the entry key with the suffixes _image and _name.
     */
    private FlexPanelAp createAppEntry(String key, JSONObject app) {
        FlexPanelAp entry = new FlexPanelAp();
        entry.setKey(key);
        entry.setDirection("column");
        entry.setAlignItems("center");
        entry.setClickable(true);

        ImageAp image = new ImageAp();
        image.setKey(key + "_image");
        String imageKey = app.getString("image");
        image.setImageKey(StringUtils.isBlank(imageKey) ? DEFAULT_APP_IMAGE : imageKey);
        entry.getItems().add(image);

        LabelAp name = new LabelAp();
        name.setKey(key + "_name");
        name.setName(getName(app.get("name")));
        name.setTextAlign("center");
        entry.getItems().add(name);
        return entry;
    }

    /**
     * A map name is copied with its keys turned into strings and built with LocaleString.fromMap.
     * Any other value becomes a single string, and null gives a LocaleString holding null.
     */
    private LocaleString getName(Object name) {
        if (name instanceof Map) {
            Map<String, Object> nameMap = new LinkedHashMap<>();
            ((Map<?, ?>) name).forEach((k, v) -> nameMap.put(String.valueOf(k), v));
            return LocaleString.fromMap(nameMap);
        }
        return new LocaleString(name == null ? null : name.toString());
    }

    /**
     * 管理应用入口只对管理员显示
     */
    public void showManagerApp() {
        boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        // Hides the manage panel for users who are not admins.
        view.setVisible(isAdmin, MANAGE_APP_PANEL);
    }

    /**
     * 为场景中渲染的应用入口创建控件并绑定点击
     */
    public void controlBindClick(OnGetControlArgs e, AbstractFormPlugin plugin, String scene) {
        // Lowercased to match the cache keys, which were lowercased at render time.
        String key = e.getKey() == null ? null : e.getKey().toLowerCase();
        // The prefix check avoids a cache read for unrelated keys. Keys not rendered for this
        // scene are left alone, so other handlers can supply their controls.
        if (key == null || !key.startsWith(APP_KEY_PREFIX) || !getAppKeys(scene).containsKey(key)) {
            return;
        }
        // A plain Container under the same key, so clicks on the rendered panel reach the given
        // plugin.
        Container entry = new Container();
        entry.setKey(key);
        entry.addClickListener(plugin);
        e.setControl(entry);
    }

    private Map<String, String> getAppKeys(String scene) {
        String appKeys = pageCache.get(PAGECACHE_APP_KEYS + scene);
        if (StringUtils.isBlank(appKeys)) {
            return new LinkedHashMap<>();
        }
        return SerializationUtils.fromJsonString(appKeys, LinkedHashMap.class);
    }

    /**
     * 点击管理应用打开管理界面，点击应用入口打开应用首页
     */
    public void click(EventObject evt, AbstractFormPlugin plugin, String scene) {
        String key = ((Control) evt.getSource()).getKey();
        // The manage panel opens the manage form floating and passes the scene along.
        if (MANAGE_APP_PANEL.equals(key)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(FORM_MANAGE_APP);
            fsp.getOpenStyle().setShowType(ShowType.Floating);
            fsp.setCustomParam("scene", scene);
            view.showForm(fsp);
            return;
        }
        // Lowercases again before the lookup; a null key, or one not rendered for this scene, does
        // nothing.
        String appId = key == null ? null : getAppKeys(scene).get(key.toLowerCase());
        if (appId == null) {
            return;
        }
        openApp(appId);
    }

    private void openApp(String appId) {
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            view.showTipNotification(ResManager.loadKDString("没有对应的应用。", "OpenPageUtils_8", BOS_PORTAL_PLUGIN));
            return;
        }
        // Refuses to open an app that has no home form configured and tells the user instead.
        String homeNum = app.getHomeNum();
        if (StringUtils.isBlank(homeNum)) {
            view.showTipNotification(ResManager.loadKDString("应用首页未配置，请前往“开发平台”配置后重试。", "MyAppPlugin_15", BOS_PORTAL_PLUGIN));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(homeNum);
        // The form's app is set by app number, while the current-app cache below gets the app id.
        fsp.setAppId(app.getNumber());
        fsp.setCaption(app.getName().getLocaleValue());
        fsp.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(fsp);
        // Recorded as the current app only after the form has been shown.
        MyCurrentAppUtil.putMyCurrentAppCache(app.getId());
        logger.debug("open light app " + app.getNumber());
    }
}
