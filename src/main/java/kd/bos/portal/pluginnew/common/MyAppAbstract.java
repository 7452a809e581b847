/*
 * Runs the portal's "my apps" panel in one of two modes chosen by the subclass through
 * isNewPortal: the new portal's AppNavigationMenu control, or the old portal's BizCustomList
 * driven by client item clicks that carry JSON payloads. The app layout is a JSON array of groups,
 * each holding a cloud header object at index 0 followed by that cloud's app objects. Adding,
 * removing, reordering or saving apps rewrites this array, diffs it against the apps the user may
 * currently run, and stores the diff XML either as the user's own setting or, for admins, as the
 * tenant default under user id 0. Opening an app or menu goes through gotoApp and openMenu, which
 * check metadata and required parameters and may raise confirms that are answered in
 * confirmCallBack. initialize must run first, because almost every handler uses the menu service
 * and portal helper it creates.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.devportal.AppElement;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BizCustomList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.portal.model.AppOperationType;
import kd.bos.portal.model.AppSchemeType;
import kd.bos.portal.model.BrandUpEnum;
import kd.bos.portal.model.GoAppEnum;
import kd.bos.portal.model.PersonalSchemaInfo;
import kd.bos.portal.pluginnew.noCode.NoCodeAppUtils;
import kd.bos.portal.service.PortalMenuService;
import kd.bos.portal.util.CloudLadderSkipUtils;
import kd.bos.portal.util.FeedbackUtil;
import kd.bos.portal.util.MyCurrentAppUtil;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PersonalSchemaTemplateUtil;
import kd.bos.portal.util.PortalLogUtils;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.portal.util.YZJSpecialEditionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.DisCardUtil;
import kd.svc.control.AppNavigationMenu;
import kd.svc.control.events.AppNavigationMenuEvent;
import kd.svc.control.events.AppNavigationMenuListener;

/**
 * Subclasses supply only isNewPortal. Nearly every handler branches on it to pick the control and
 * the place where the current layout is read from: the main view's page cache in the new portal,
 * or client arguments and this form's page cache in the old one.
 */
public abstract class MyAppAbstract extends AbstractFormPlugin implements AppNavigationMenuListener{

    public static final String GROUP = "group";
    /**
     * Callback id checked in confirmCallBack: on Yes, the confirm's custom value is used as the
     * menu id whose portal_usermarkedmenu row for the current user is deleted.
     */
    public static final String DELETE_COMFIRM = "delete_comfirm";

    /**
     * Page-cache key under which saveApps keeps the raw apps JSON; the save-schema branch of
     * confirmCallBack reads it and always removes it afterwards.
     */
    public static final String SAVEAPPS = "saveapps";
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    public static final String APPNAME = "appname";
    public static final String DESCRIPTION = "description";
    /**
     * Compared with the confirm's result value as a string, next to the literal "Yes", to tell the
     * two answers apart.
     */
    public static final String CANCEL = "Cancel";

    /**
     * Callback ids for the save confirms. The default variant clears the user's own setting before
     * writing the tenant setting, so this user falls back to the new default; the personal variant
     * writes only the user's setting.
     */
    public static final String SAVEDEFAULTSCHEMACALLBACK = "savedefaultschemacallback";
    public static final String SAVEPERSONALSCHEMACALLBACK = "savepersonalschemacallback";

    /**
     * Receives the exceptions that handlers catch and swallow, at info level.
     */
    private Log logger = LogFactory.getLog(MyAppAbstract.class);

    /**
     * Setting key stored under the current user's id that holds the diff XML of the personal
     * layout; a reset clears it, and isAdminUser checks it.
     */
    private final String USERCONFIGKEY = "appPersonalList";
    /**
     * Setting key stored under user id 0, so it holds one tenant-wide default layout diff that
     * only admin saves write.
     */
    private final String TENANTCONFIGKEY = "tenantPersonalList";
    /**
     * Compared with an app's cloud id in gotoApp; apps from this cloud open only when
     * YZJSpecialEditionUtils reports no missing parameters.
     */
    private static final String CLOUD_ID_ICC = "0B+E5YAC2OJF";

    /**
     * 缓存key
     */
    private static final String PAGECACHE_MYAPP = "finalFilterApp";
    /** 缓存key,用于拿取我有权限应用的缓存 */
    public static final String PAGECACHE_MYHASPERAPP = "pagecache_myhasperapp";
    /**
     * Compared with the app id in gotoApp; a matching app is sent to cloudLadderSkip instead of
     * being opened as a form.
     */
    private static final String CLOUD_LADDER="ladder";

    /**
     * These four values work together in gotoApp: an app whose cloud id is CLOUD_ID_DATA and whose
     * app id is APP_INFO_ID_DMO opens only when parameter PARAM_KEY_DMO of app APP_ID_DMO is
     * non-empty.
     */
    private static final String CLOUD_ID_DATA = "18Y35CVM2EDB";
    private static final String APP_ID_DMO = "198I/T67QJ+P";
    private static final String APP_INFO_ID_DMO = "dmo";
    private static final String PARAM_KEY_DMO = "dmoserver";
    /**
     * App id paired with the parameter console menu when the user accepts the btn_goto_cts
     * confirm.
     */
    private static final String BIZ_APP_ID_CTS = "18XR3MJ0W0ET";
    /** 参数控制台 */
    private static final String MENU_ITEM_ID_PARAMETER_CONSOLE = "0866+=N09CUU";

    /**
     * Both helpers are created in initialize; the menu service shares this form's page cache, and
     * portalUtil caches the permitted-app data that removePageCache clears after each save.
     */
    private PortalMenuService menuService;
    private PortalUsableFuncUtil portalUtil;

    /**
     * Runs before the other events, so the two helpers are ready for every handler; portalUtil
     * receives null as its first argument and this form's view.
     */
    @Override
    public void initialize() {
        menuService = new PortalMenuService(this.getPageCache());
        portalUtil = new PortalUsableFuncUtil(null,this.getView());
    }

    /**
     * Hooks only the control that matches the portal mode, and the other control is never looked
     * up. A form using this plugin must therefore contain appnavigationmenuap in the new portal,
     * or bizcustomlistap in the old one.
     */
    @Override
    public void registerListener(EventObject e) {
        if (this.isNewPortal()){
            AppNavigationMenu appnavigationmenuap = getControl("appnavigationmenuap");
            appnavigationmenuap.addAppNavigationMenuListener(this);
        }else{
            BizCustomList appStoreList = (BizCustomList)this.getView().getControl("bizcustomlistap");
            appStoreList.addCustomListListener(this);
        }

    }

    /**
     * Only the new portal fills its menu when the form is created; the old portal draws nothing
     * until the client sends an item click such as app_store_list.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if(this.isNewPortal()){
            AppNavigationMenu appnavigationmenuap = getControl("appnavigationmenuap");
            refreshMyAppPanel(appnavigationmenuap);
        }
    }

    /**
     * 获取多语 name 的当前语言值
     * @param name
     * @return
     */
    private String getLocalValue(Object name) {
        // Reads the current-language text of a name that may be a LocaleString, the JSON text of
        // one, or plain text. If parsing throws (a null parse result also ends in an exception
        // here, which is caught), the original text is returned unchanged, and null input gives
        // null.
        if (name == null) {
            return null;
        }
        if(name instanceof LocaleString){
            LocaleString localeString = ((LocaleString) name);
            return localeString.getLocaleValue();
        }
        String localName = name.toString();
        try {
            LocaleString localeString = SerializationUtils.fromJsonString(localName, LocaleString.class);
            localName = localeString.getLocaleValue();
        }catch (Exception ignored){
        }
        return localName;
    }

    /**
     * Only the afterShowSlideBill event in the new portal rebuilds the menu, so the app list is
     * current each time the slide panel is shown; other keys and the old portal are ignored.
     */
    public void customEvent(CustomEventArgs e) {
        if(this.isNewPortal()){
            AppNavigationMenu appnavigationmenuap = getControl("appnavigationmenuap");
            if("afterShowSlideBill".equals(e.getKey())){
                refreshMyAppPanel(appnavigationmenuap);
            }
        }
    }

    /**
     * Empty arguments or a blank app id do nothing. Otherwise the app is opened, the slide is
     * closed and the id is recorded as the current app, even when gotoApp stops early with a
     * confirm or an error.
     */
    public void appItemClick(AppNavigationMenuEvent evt) {
        Map<String, Object> arg = evt.getArgs();
        if(arg != null && arg.size()>0){
            Object appIdObj = arg.get("appId");
            Object appNameObj = arg.get("appName");
            String appName = appNameObj==null?null:appNameObj.toString();
            String appId = appIdObj==null?null:appIdObj.toString();
            if(StringUtils.isEmpty(appId)){
                return;
            }
            gotoApp(GoAppEnum.NewPortalOpen,appId,appName);
            this.closeSlide();
            MyCurrentAppUtil.putMyCurrentAppCache(appId);
        }
    }

    /**
     * Dispatches on the "type" argument; a missing type becomes "" and falls through to the empty
     * default.
     */
    public void menuClick(AppNavigationMenuEvent evt) {
        Map<String, Object> arg = evt.getArgs();
        if (arg == null || arg.size() == 0){
            return;
        }

        String type = arg.get("type")==null?"":arg.get("type").toString();
        switch (type){
            case "openApp":
                //在新的窗口打开该应用
                String appId = arg.get("appId")==null ? null : arg.get("appId").toString();
                // No name is passed, so gotoApp falls back to the localized name in the app
                // metadata.
                gotoApp(GoAppEnum.NewPortalNewWindowOpen,appId,null);
                break;
            // The argument map goes through a JSON text round trip so addApp can read it as a
            // JSONObject; in the new portal addApp reads only cloudId from it and takes the layout
            // from the main view's cache.
            case "addApp":
                //新增应用
                this.addApp(JSONObject.parseObject(JSON.toJSONString(arg)));
                break;
            case "cancelFavorite":
                //取消菜单收藏
                String menuId = arg.get("menuId")==null ? null : arg.get("menuId").toString();
                // Removes the current user's favorite for the menu id, which is null when the
                // argument is absent.
                Long userId = RequestContext.get().getCurrUserId();
                menuService.deleteMarkMenu(userId,menuId);
                break;
            default:
        }
    }

    /**
     * The operation key picks the action and the item key carries a JSON payload. When present,
     * the payload must be object text, because JSON.parse output is cast to JSONObject before the
     * switch.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getOperationKey();
        JSONObject arg = evt.getItemKey()==null?null:(JSONObject) JSON.parse(evt.getItemKey());
        switch(key){
            case "app_store_list": //点击我的应用
                // Both list keys only send data to the client: the user scheme comes from
                // portalUtil's cached, filtered apps, and the factory list builds the default
                // scheme from all apps.
                this.appStoreList(AppSchemeType.USERSCHEME);
                break;
            case "app_factory_list":
                this.appStoreList(AppSchemeType.DEFAULTSCHEME);
                break;
            case "isadminuser":
                this.isAdminUser();
                break;
            case "appright":
                this.getAppRightPart();
                break;
            case "feedback":
                this.feedback();
                break;
            case "addapp":
                if(arg != null){
                    this.addApp(arg);
                }
                break;
            case "resetapp":
                this.resetApps();
                break;
            case "saveapps":
                if(arg != null){
                    this.saveApps(arg);
                }
                break;
            case "restorefactory":
                // The restore keys reload a scheme and write an operation log, but they store
                // nothing; a restored layout persists only if the client later sends saveapps.
                this.appStoreList(AppSchemeType.FACTORYSCHEME);
                addOperationLog(AppOperationType.RESETFACTORYSCHEME);
                break;
            case "restoredefault":
                this.appStoreList(AppSchemeType.DEFAULTSCHEME);
                addOperationLog(AppOperationType.RESETDEFAULTSCHEME);
                break;
            case "gotoapp":
            case "gotocommendapp":
                if(arg != null){
                    //默认标识是应用编号
                    String appNum = getAppNumFromArg(arg);
                    String appName = arg.getString("appname");
                    this.gotoApp(GoAppEnum.OldPortalOpen,appNum,appName);
                }
                break;
            case "gotoappshop":
                // The app-shop key only shows a coming-soon message.
                this.getView().showMessage(ResManager.loadKDString("应用商城还在建设中，敬请期待。","MyAppPlugin_0",BOS_PORTAL_PLUGIN),"",MessageTypes.ComingSoon);
                break;
            case "editappinfo":
                // The payload, which may be null, is handed on as-is to the edit form; the result
                // comes back through closedCallBack.
                this.editAppInfo(arg);
                break;
            case "editcloudinfo":
                this.editCloudInfo(arg);
                break;
            default:
                break;
        }
    }

    /**
     * 获取应用编号
     * @param arg 参数
     * @return 应用编号
     */
    private String getAppNumFromArg(JSONObject arg){
        // Uses "appnumber" when it is not blank, otherwise looks up the number for "appid" in
        // AppMetadataCache. Any exception is logged and null is returned, and gotoApp then returns
        // without doing anything.
        String appNum = null;
        try {
            appNum = arg.getString("appnumber");
            if(StringUtils.isBlank(appNum)){
                String bizAppId = arg.getString("appid");
                appNum = AppMetadataCache.getAppNumberById(bizAppId);
            }
        }catch (Exception e){
            logger.info("getAppNumFromArg error",e);
        }
        return appNum;
    }

    /**
     * Handles three close ids. The add-app list returns the selected primary keys, which drive the
     * add/remove diff; the two edit forms return maps whose edited values are passed to the client
     * as actions, and nothing is stored here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        if(("addappcallback".equals(key)) && evt.getReturnData() != null){
            ListSelectedRowCollection rt = (ListSelectedRowCollection)evt.getReturnData();
            Object[] primaryKeyValues = rt.getPrimaryKeyValues();
            // Keys are turned into strings so removeAll in addAppCloseCallBack can compare them
            // with the string ids read from the layout JSON.
            List<String> bizAppIds = Arrays.stream(primaryKeyValues).map(Object::toString).collect(Collectors.toList());
            this.addAppCloseCallBack(bizAppIds);
        }else if("appinfoeditclosecallback".equals(key)&&evt.getReturnData() != null){
            // Unchecked cast: the edit forms must return a Map whose id value is a String and
            // whose name values are OrmLocaleValue, or the casts below throw.
            Map<String, Object> map = (Map<String, Object>) evt.getReturnData();
            if(map != null && map.size()>0){
                String bizappid = (String)map.get("bizappid");
                OrmLocaleValue appname = (OrmLocaleValue)map.get("appname");
                OrmLocaleValue description = (OrmLocaleValue)map.get("description");
                JSONObject dataInfo = new JSONObject();
                dataInfo.put("bizappid",bizappid);
                dataInfo.put("appname",appname);
                dataInfo.put("description",description);
                ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("AFTEREDITAPPOPERATION",dataInfo);
            }

        }else if("cloudinfoeditclosecallback".equals(key)&&evt.getReturnData() != null){
            Map<String, Object> map = (Map<String, Object>) evt.getReturnData();
            if(map != null && map.size()>0){
                String bizcloudid = (String)map.get("bizcloudid");
                OrmLocaleValue bizcloudname = (OrmLocaleValue)map.get("bizcloudname");
                JSONObject dataInfo = new JSONObject();
                dataInfo.put("bizcloudid",bizcloudid);
                dataInfo.put("bizcloudname",bizcloudname);
                ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("AFTEREDITCLOUDOPERATION",dataInfo);
            }
        }
    }

    /**
     * Branches on the callback id in a fixed order. The two parameter confirms are checked first
     * and act only on Yes. Any id containing "gotoapp" is split on "&", and on Cancel its first
     * three parts are used as app id, app name and home page number, so such an id needs at least
     * three parts.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String key = evt.getCallBackId();
        // The result value is the answer as a string, such as "Yes" or "Cancel", and the later
        // branches compare it instead of evt.getResult().
        String resultKey = (String)evt.getResultValue();
        if (MessageBoxResult.Yes.equals(evt.getResult())&&"btn_config_add".equals(evt.getCallBackId())){
            // Opens a menu whose id and app id are written inline here; the app id has the same
            // value as BIZ_APP_ID_CTS.
            OpenPageUtils.openMenu(this.getView(),"1646402983019152384","18XR3MJ0W0ET");

        }else if (MessageBoxResult.Yes.equals(evt.getResult())&&"btn_goto_cts".equals(evt.getCallBackId())){
            OpenPageUtils.openMenu(this.getView(), MENU_ITEM_ID_PARAMETER_CONSOLE,BIZ_APP_ID_CTS);
        }else if(key != null && key.equals("doreset")){
            //前端重置点击操作
            if("Yes".equals(resultKey)){
                // A reset deletes the personal diff and drops portalUtil's cache, so the reload
                // below rebuilds the user scheme from the tenant default or the runtime apps.
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                UserConfigServiceHelper.clearSetting(userId,USERCONFIGKEY);
                portalUtil.removePageCache();
                this.appStoreList(AppSchemeType.USERSCHEME);
                this.getView().showSuccessNotification(ResManager.loadKDString("恢复成功！","MyAppPlugin_1",BOS_PORTAL_PLUGIN), 3000);

            }else if(CANCEL.equals(resultKey)){
                // Cancel also reloads the user scheme, which puts back whatever the client had
                // changed on screen.
                this.appStoreList(AppSchemeType.USERSCHEME);
            }
        }else if(key != null && key.contains("gotoapp")){
            String[] appInfo = key.split("&");
            if("Yes".equals(resultKey)){
                // Yes opens the developer portal main form in a new window; Cancel opens the app
                // tab from the parts of the callback id.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("pc_devportal_main");
                fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                this.getView().showForm(fsp);
            }else if(CANCEL .equals(resultKey)){
                Map<String,Object> map = new HashMap<>();
                map.put("view" ,this.getView());
                map.put("appname", appInfo[1]);
                map.put("appmainnumber", appInfo[2]);
                OpenPageUtils.openAppTab(appInfo[0],null, map, this.getView());
            }

        }else if(key != null && (key.equals(SAVEDEFAULTSCHEMACALLBACK) || key.equals(SAVEPERSONALSCHEMACALLBACK))){

            if("Yes".equals(resultKey)){
                // The JSON stashed by saveApps is diffed against the apps the user may run now,
                // including no-code apps; that diff, not the full layout, is what gets stored.
                String apps = getPageCache().get(SAVEAPPS);

                PersonalSchemaTemplateUtil personalSchemaTemplateUtil = new PersonalSchemaTemplateUtil();
                //分离保存的方案和实时的方案
                PersonalSchemaInfo savePersonalSchemaInfo = personalSchemaTemplateUtil.getPersonalSchemaInfo(apps);
                JSONArray runtimeApps = portalUtil.getUserHasPerAppIncludNoCode();
                PersonalSchemaInfo runtimePersonalSchemaInfo = personalSchemaTemplateUtil.getPersonalSchemaInfo(runtimeApps.toString());

                String difXML = "";
                difXML = new PersonalSchemaTemplateUtil().buildDiffXml(savePersonalSchemaInfo,runtimePersonalSchemaInfo,true);

                Long userId = Long.parseLong(RequestContext.get().getUserId());
                // For the default scheme the user's own setting is cleared before the tenant
                // setting under id 0 is written, so the saver sees the new default right away.
                if(key.equals(SAVEDEFAULTSCHEMACALLBACK)){
                    UserConfigServiceHelper.clearSetting(userId,USERCONFIGKEY);
                    UserConfigServiceHelper.setSetting(0L,TENANTCONFIGKEY,difXML);
                }else if(key.equals(SAVEPERSONALSCHEMACALLBACK)){
                    UserConfigServiceHelper.setSetting(userId,USERCONFIGKEY,difXML);
                }

                this.appStoreList(AppSchemeType.USERSCHEME);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "MyAppPlugin_2",BOS_PORTAL_PLUGIN), 3000);
            }else if(CANCEL.equals(resultKey)){
                this.appStoreList(AppSchemeType.USERSCHEME);
            }
            // Removed after any answer, so a stale layout is never reused by a later confirm.
            getPageCache().remove(SAVEAPPS);
        }else if(key != null && key.equals(DELETE_COMFIRM)){
            String menuValue = (String) evt.getCustomVaule();
            // Deletes with both user and menu filters, so only this user's favorite for that menu
            // is removed.
            if (evt.getResult().equals(MessageBoxResult.Yes)){
                Long userId = RequestContext.get().getCurrUserId();
                QFilter userFilter = new QFilter("user","=",userId);
                QFilter menuFilter = new QFilter("menu","=",menuValue);
                DeleteServiceHelper.delete("portal_usermarkedmenu",new QFilter[]{userFilter,menuFilter});
            }
        }

    }

    /**
     * When the user has no permitted apps, the list panel is hidden, the empty tip is shown and no
     * data is sent; otherwise the apps for the chosen scheme go to the client as APPSTORELIST.
     */
    private void appStoreList(AppSchemeType appSchemeType) {
        Map<String, String> mapHasPerApps = portalUtil.getHasPerAppIdsWithCloud();
        if (mapHasPerApps == null || mapHasPerApps.size() == 0){
            this.getView().setVisible(Boolean.FALSE,"flexpanelap");
            this.getView().setVisible(Boolean.TRUE,"emptytipflex");
            return;
        }
        JSONArray apps = getResultApps(true,appSchemeType);
        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("APPSTORELIST",apps);
    }

    /**
     * Sends fixed image paths, app ids and localized texts to the client for the right-hand panel;
     * nothing here depends on the user.
     */
    private void getAppRightPart() {
        JSONObject dataInfo = new JSONObject();
        dataInfo.put("appShopImage","DEV/DEVPORTAL/appStore_0_iBnOZlllPnQurTi4hD.png");
        dataInfo.put("appShopClickImage","DEV/DEVPORTAL/app_appShopClick_0_M8pEARbesYf8R5fbil.png");
        dataInfo.put("shareImage","DEV/DEVPORTAL/shareService_0_KuLtcNsNlJ3soso0SE.png");
        dataInfo.put("shareImageForAppId","83bfebc8000020ac");
        dataInfo.put("shareText",ResManager.loadKDString("打造社交化共享平台模式",
                "MyAppPlugin_3",BOS_PORTAL_PLUGIN));
        dataInfo.put("robatAppImage","DEV/DEVPORTAL/finRobot_0_P3nxR3lSim3JcCg6z6.png");
        dataInfo.put("finImageFormAppId","3815fd11000209ac");
        dataInfo.put("finText",ResManager.loadKDString("语言    智能    财务云",
                "MyAppPlugin_4",BOS_PORTAL_PLUGIN));

        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("RIGHTPARTINFO",dataInfo);
    }

    /**
     * The user scheme comes straight from portalUtil's cache, and in that case the runtime flag is
     * not used. Other schemes start from every app in the system and apply the scheme filter; if
     * filtering throws, the error is logged and the unfiltered full list is returned.
     */
    private JSONArray getResultApps(boolean runtime,AppSchemeType appSchemeType) {
        if(appSchemeType == AppSchemeType.USERSCHEME){
            return portalUtil.getFilterBySchemeAppsWithCache();
        }
        JSONArray allApps = portalUtil.getAllAppsInSystem(true);

        try {
            allApps = portalUtil.getAppsFilters(runtime,appSchemeType,allApps);
        }catch (Exception e){
            logger.info("getResultApps error",e);
        }

        return allApps;
    }

    /**
     * Opens the feedback form on this view.
     */
    private void feedback() {
        FeedbackUtil.openFeedback(this.getView());
    }

    /**
     * Opens a multi-select app list with the current layout's apps preselected. The new portal
     * reads the layout from the main view's page cache; the old portal takes it from the arguments
     * and stashes it under "apps" for addAppCloseCallBack. Empty layout text aborts with a tip.
     */
    private void addApp(JSONObject arg) {
        String apps = null;
        String cloudId = (String) arg.get("cloudId");

        if(isNewPortal()){
            apps = getView().getMainView().getPageCache().get(PAGECACHE_MYAPP);
        }else{
            apps = arg.getString("apps");
        }

        if(apps == null || apps.trim().isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("新增应用传递参数失败，请稍后重试。","MyAppPlugin_7",BOS_PORTAL_PLUGIN),3000);

            return;
        }

        if(!isNewPortal()){
            this.getPageCache().put("apps",apps);
        }

        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_devportal_app_layout", false);
        listShowParameter.setCaption(ResManager.loadKDString("管理应用","MyAppPlugin_8",BOS_PORTAL_PLUGIN));
        listShowParameter.setFormId("bos_devp_apptreelistf7");
        listShowParameter.setCustomParam("onlyvisible", true);
        // An optional cloud id is passed as focusCloudId; blank means no focus.
        if (kd.bos.util.StringUtils.isNotEmpty(cloudId)) {
            listShowParameter.setCustomParam("focusCloudId", cloudId);
        }
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        // When the permitted set is known, the preselection is cut down to it and the list shows
        // only those apps. For example, a layout with A and B and permission for A and C
        // preselects only A and lists A and C.
        List<String> selectAppIds = getSelectAppIds(apps);
        Set<String> myApp = portalUtil.getUserHasPerAppIds();
        if (myApp!=null && myApp.size()>0) {
            selectAppIds.retainAll(myApp);
            filters.add(new QFilter("id", "in", myApp));
        }
        listShowParameter.setSelectedRows(selectAppIds.toArray());

        // Multi-select with the current apps preselected means the returned keys are the complete
        // new selection, which addAppCloseCallBack compares with the layout.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addappcallback"));
        listShowParameter.setMultiSelect(true);
        this.getView().showForm(listShowParameter);
    }

    /**
     * The text must be a JSON array of arrays of objects. Entries whose iscloud is absent or false
     * count as apps, so cloud headers are skipped; order is kept and duplicates are not removed.
     */
    private List<String> getSelectAppIds(String apps) {
        JSONArray appArray = JSONObject.parseArray(apps);
        List<String> appIds = new ArrayList<>(10);
        appArray.forEach(appObj -> {
            JSONArray appObj1 = (JSONArray) appObj;
            appObj1.forEach(app -> {
                JSONObject app0 = (JSONObject) app;
                Boolean isCloud = app0.getBoolean("iscloud");
                if (isCloud == null || !isCloud) {
                    appIds.add(app0.getString("id"));
                }
            });
        });
        return appIds;
    }

    /**
     * Finds the changes from the full selection returned by the list. For example, layout apps [A,
     * B] and selection [B, C] give deletes [A] and adds [C]. The layout is read from the same
     * place addApp used, and the old portal removes its stash here.
     */
    private void addAppCloseCallBack(List<String> appIds){

        String  appsContent = null;
        if(isNewPortal()){
            appsContent = getView().getMainView().getPageCache().get(PAGECACHE_MYAPP);
        }else{
            IPageCache pageCache = this.getPageCache();
            appsContent = pageCache.get("apps");
            pageCache.remove("apps");

        }
        List<String> selectAppIds = getSelectAppIds(appsContent);

        // Parsed a second time so this copy can be changed in place while the id list stays fixed.
        JSONArray allApps = JSONArray.parseArray(appsContent);

        List<String> deleteAppIds = new ArrayList<>(selectAppIds.size());
        List<String> addAppIds = new ArrayList<>(appIds.size());
        deleteAppIds.addAll(selectAppIds);
        deleteAppIds.removeAll(appIds);
        addAppIds.addAll(appIds);
        addAppIds.removeAll(selectAppIds);

        // If any added app has no AppElement, the method returns with a tip. Additions already
        // made stay only in this local array, and nothing is saved or sent to the client.
        for (String appId : addAppIds) {
            AppMetadata appMetadata = BizAppServiceHelp.getAppMetaByID(appId);
            AppElement appElement = appMetadata.getAppElement();
            if (appElement == null) {
                this.getView().showTipNotification(ResManager.loadKDString( "查询新加应用失败，请稍后再试...","MyAppPlugin_9",BOS_PORTAL_PLUGIN),3000);
                return;
            }
            addNewAppToContent(appMetadata, allApps);
        }
        deleteAppFromContent(deleteAppIds, allApps);
        // The new portal saves and refreshes at once; the old portal only sends the edited layout
        // to the client, where it is stored when the client later sends saveapps.
        if(isNewPortal()){
            saveAppsNewPortal(allApps);
        }else{
            ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("APPSTORELIST", allApps);
        }
    }

    /**
     * Builds the app JSON from its AppElement and appends it at the end of the group whose header
     * id equals the app's cloud id. If there is no such group, it loads the cloud record and
     * appends a new [header, app] group at the end. The given array is changed in place and also
     * returned.
     */
    private JSONArray addNewAppToContent(AppMetadata appMetadata, JSONArray allApps) {
        AppElement appElement = appMetadata.getAppElement();
        //是否为新的云
        boolean newCloudIsNeed = true;
        //应用所属的云
        String cloudId = appMetadata.getBizCloudID();
        //将appelement的应用数据放至json中
        JSONObject app = new JSONObject();
        // A blank image is replaced by a fixed default icon path, so the client always gets an
        // image.
        String appImage = appElement.getImage();
        if (appImage == null || "".equals(appImage.trim())) {
            appImage = "icons/pc/application/gongyingxietong_48_48.png";
        }
        app.put("cloudid",cloudId);
        app.put("id", appElement.getId());
        app.put("image", appImage);
        app.put("seq", appElement.getSeq());
        app.put("name", appElement.getName());
        app.put("description", appElement.getDescription());
        app.put("alluserapp", appElement.getAllUserApp());
        app.put("usertype", appElement.getUserType());

        // Expects every group to be non-empty with its header at index 0; the first matching group
        // takes the app.
        for(int i = 0; i < allApps.size(); i++){
            JSONArray cloud_app = allApps.getJSONArray(i);
            if(cloud_app.getJSONObject(0).get("id").equals(cloudId)){
                newCloudIsNeed = false;
                cloud_app.add(app);
                break;
            }
        }
        if(newCloudIsNeed){
            //新云若显示的话 需要额外添加一个数组元素
            String fields = "id, bumber, name, image, backimage";
            // Loads the cloud record by its id so the new header has a name and images.
            DynamicObject cloudObject = BusinessDataServiceHelper.loadSingle(cloudId, "bos_devportal_bizcloud", fields);
            JSONArray cloud_app = new JSONArray();
            JSONObject cloud = new JSONObject();
            String image = cloudObject.getString("image");
            String bgImage = cloudObject.getString("backimage");
            if(image == null || "".equals(image.trim())){
                image = "images/pc/cardbackground/cloud_ pingtai.png";
            }
            cloud.put("id", cloudId);
            // The iscloud flag is what getSelectAppIds, refreshMyAppPanel and getAppNumAndIdByJson
            // use to tell a header from an app.
            cloud.put("iscloud", Boolean.TRUE);
            cloud.put("name", cloudObject.getLocaleString("name"));
            cloud.put("pgimage", image);
            cloud.put("bgimage", bgImage);
            cloud_app.add(cloud);
            cloud_app.add(app);
            allApps.add(cloud_app);
        }
        return allApps;
    }

    /**
     * @param removeAppIds 	需要删除的应用id
     */
    private void deleteAppFromContent(List<String> removeAppIds, JSONArray allApps){
        // Removes entries by id from each group, in place, and drops any group left with only its
        // header. For example, removing A from [cloud1, A] leaves [cloud1], which is then dropped.
        // An empty id list changes nothing.
        if(CollectionUtils.isEmpty(removeAppIds)){
            return;
        }
        // Counts removals across all groups so the scan can stop once as many entries are gone as
        // ids were requested.
        int num = 0;
        //判断云下应用是否空了，没了的话将云移除.
        Iterator<Object> cloudAppIt = allApps.iterator();
        while (cloudAppIt.hasNext()){
            JSONArray cloud_app = (JSONArray)cloudAppIt.next();
            Iterator<Object> appIt = cloud_app.iterator();
            while (appIt.hasNext()){
                JSONObject app = (JSONObject)appIt.next();
                String appId = app.getString("id");
                if(removeAppIds.contains(appId)){
                    appIt.remove();
                    num++;
                }
            }
            // One element left means only the header remains, so the whole group is removed.
            if(cloud_app.size() == 1){
                cloudAppIt.remove();
            }
            if(num == removeAppIds.size()){
                break;
            }
        }
    }

    /**
     * 云拖拽
     * @param evt
     */
    public void cloudOrderChange(AppNavigationMenuEvent evt) {
        // The data list holds the clouds in their new order, and each cloud id is mapped to its
        // position from 0. For example, [{id:c2},{id:c1}] gives c2→0 and c1→1. The current layout
        // comes from getMyApps, not from the client. An empty or missing list does nothing.
        Map<String, Object> arg = evt.getArgs();
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) arg.get("data");
        Map cloudMap = new HashMap();
        if(dataList != null && dataList.size() > 0){
            for (int i = 0; i < dataList.size(); i++) {
                cloudMap.put(dataList.get(i).get("id"), i);
            }
            JSONArray myApps = this.getMyApps();
            this.saveSortClouds(myApps, cloudMap);
        }

    }

    /**
     * 应用拖拽
     * @param evt
     */
    public void appOrderChange(AppNavigationMenuEvent evt) {
        // Maps each app id to its position starting at 1, because index 0 of a group is the
        // header. For example, [{appId:a2},{appId:a1}] gives a2→1 and a1→2. The cloud id is taken
        // from the last entry, so all entries are expected to share one cloud.
        Map<String, Object> arg = evt.getArgs();
        List<Map<String, Object>> dataList  = (List<Map<String, Object>>) arg.get("data");
        Map appMap = new HashMap();
        String cloudId = null;
        if(dataList != null && dataList.size() > 0){
            for (int i = 0; i < dataList.size(); i++) {
                appMap.put(dataList.get(i).get("appId"), i+1);
                cloudId = String.valueOf(dataList.get(i).get("cloudId"));
            }
            JSONArray myApps = this.getMyApps();
            this.saveSortApps(myApps, appMap, cloudId);
        }

    }

    /**
     * 保存云拖拽后的排序
     *
     * @param myApps      我的应用
     * @param cloudSeqMap 拖拽后的云顺序map
     */
    private void saveSortClouds(JSONArray myApps, Map cloudSeqMap) {
        // Puts each group at the index its header id maps to, in a shallow clone, and writes that
        // index as the header's seq. For example, groups [G(c1), G(c2)] with map c2→0, c1→1 become
        // [G(c2), G(c1)]. A group with no mapping stays at its old index in the clone.
        if (myApps == null || myApps.size() == 0) {
            return;
        }
        if (cloudSeqMap == null || cloudSeqMap.size() == 0) {
            return;
        }
        // The clone keeps the original slots, so every set call below replaces one slot and the
        // array size never changes.
        JSONArray cloudAndAppArray = myApps;
        //cloud排序后的treeview数据 每个节点带有order的cloud和app json
        JSONArray sortCloudArray = (JSONArray) cloudAndAppArray.clone();

        for (int i = 0; i < cloudAndAppArray.size(); i++) {
            //cloud与app的json
            JSONArray appArray = (JSONArray) cloudAndAppArray.get(i);
            //clouds数据
            JSONObject cloudObject = (JSONObject) appArray.get(0);
            if (cloudSeqMap != null && cloudSeqMap.size() > 0) {
                 cloudObject.put("seq", cloudSeqMap.get(cloudObject.get("id")));
            }

            //treeview 云Object中的id
            String id = cloudObject.getString("id");
            if (!kd.bos.util.StringUtils.isEmpty(id)) {
                //treeview 云Object的index值
                Object seq = cloudSeqMap.get(id);
                if (!kd.bos.orm.util.StringUtils.isEmpty(seq)) {
                    //根据index设置在list中的位置
                    sortCloudArray.set(Integer.parseInt(seq.toString()), appArray);
                }
            }
        }
        // Saved as a personal scheme and the menu is refreshed.
        String saveApp = sortCloudArray.toJSONString();
        //保存数据库,默认可能会发生变化
        setSaveApps(saveApp,false,true);
    }

    /**
     * 保存应用拖拽后的排序
     * @param myApps       我的应用
     * @param appSeqMap    从treeview中拖拽后的应用顺序map
     * @param appSortCloudId 应用所在的云的id
     */
    private void saveSortApps(JSONArray myApps, Map appSeqMap, String appSortCloudId) {
        // Finds the group whose header id equals the dragged cloud, clones it, and puts each app
        // at the index its id maps to, with the header staying at 0. The reordered group is
        // written back at the same index and saved as a personal scheme without refreshing the
        // menu.
        if (kd.bos.util.StringUtils.isEmpty(appSortCloudId)) {
            return;
        }
        if (appSeqMap == null || appSeqMap.size() == 0) {
            return;
        }
        // Index keeps the matched group's position so the reordered clone can be written back
        // there.
        JSONArray cloudAndAppArray = myApps;
        JSONArray sortAppArray = null;
        int index = 0;
        for (int i = 0; i < cloudAndAppArray.size(); i++) {
            //cloud与app的json
            JSONArray appArray = (JSONArray) cloudAndAppArray.get(i);
            //clouds数据
            JSONObject cloudObject = (JSONObject) appArray.get(0);
            //treeview 云Object中的id
            String id = cloudObject.getString("id");
            if (!kd.bos.util.StringUtils.isEmpty(id)) {
                //匹配到拖动的云的id
                if(id.equals(appSortCloudId)){
                    index = i;
                    //应用排序后的treeview数据 每个节点带有order的cloud和app json
                    sortAppArray = (JSONArray) appArray.clone();
                    if (appSeqMap != null && appSeqMap.size() > 0) {
                        // Starts at 1 to skip the header; each app gets its mapped position as
                        // seq, and apps with no mapping keep their slot.
                        for (int j = 1; j < appArray.size(); j++) {
                            JSONObject appObject = (JSONObject) appArray.get(j);
                            appObject.put("seq", appSeqMap.get(appObject.get("id")));
                            //应用 Object的id值
                            String number = appObject.getString("id");
                            if (!kd.bos.util.StringUtils.isEmpty(number)) {
                                if (StringUtils.isNotBlank(appSeqMap.get(number))) {
                                    //根据index设置在list中的位置
                                    sortAppArray.set(Integer.parseInt(appSeqMap.get(number).toString()), appObject);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only the dragged cloud's group is replaced; the other groups keep their order.
        cloudAndAppArray.set(index, sortAppArray);
        String saveApp = cloudAndAppArray.toJSONString();
        //保存数据库,默认可能会发生变化
        setSaveApps(saveApp,false,false);
    }

    /**
     * Only asks for confirmation; clearing and reloading happen in confirmCallBack under doreset.
     */
    private void resetApps(){
        this.getView().showConfirm(ResManager.loadKDString("重置将清空个性化信息，是否确认重置？",
                "MyAppPlugin_10",BOS_PORTAL_PLUGIN),
                MessageBoxOptions.OKCancel,new ConfirmCallBackListener("doreset"));
    }


    /**
     * The "apps" argument must be a JSONArray of groups. Its seq values are rewritten in place
     * before getString turns it into text, so the stored JSON has the new seq values.
     * ischeckdefault must be present, because it is unboxed directly.
     */
    private void saveApps(JSONObject arg){
        if(arg == null){
            return;
        }
        //应用数据
        JSONArray cloudAndAppArray = (JSONArray)arg.get("apps");
        sortCloudAndAppArray(cloudAndAppArray);

        String apps = arg.getString("apps");
        getPageCache().put(SAVEAPPS, apps);
        //是否默认安排
        boolean flag = (Boolean) arg.get("ischeckdefault");
        // A missing isadminsave unboxes null and throws; the error is swallowed, so the value
        // falls back to ischeckdefault.
        boolean isAdminSave = flag;
        try {
            isAdminSave = (Boolean) arg.get("isadminsave");

        }catch (Exception e){
            DisCardUtil.discard();
        }
        // The flag is then ANDed with a real admin check, so a non-admin's save always goes to the
        // personal setting.
        isAdminSave = isAdminSave && PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));

        setSaveApps(apps, isAdminSave,false);
    }

    /**
     * New-portal path for a layout edited in memory: seq values are rewritten by position, then
     * saved as personal with a menu refresh. Null input does nothing.
     */
    private void saveAppsNewPortal(JSONArray jsonArray){
        if(jsonArray == null){
            return;
        }
        sortCloudAndAppArray(jsonArray);
        setSaveApps(jsonArray.toJSONString(), false,true);
    }

    /**
     * 拖拽排过序的 clouds 数据再次排序
     * @param cloudAndAppArray
     */
    private void sortCloudAndAppArray(JSONArray cloudAndAppArray) {
        // Sets each header's seq to its group index from 0, and each app's seq to its position
        // within the group from 1. For example, [[c1, a, b], [c2, d]] gives c1 0, a 1, b 2, c2 1
        // and d 1.
        for (int i = 0; i < cloudAndAppArray.size(); i++) {
            JSONArray appArray = (JSONArray) cloudAndAppArray.get(i);
            //cloud
            JSONObject cloudObject = (JSONObject) appArray.get(0);
            cloudObject.put("seq", i);
            //app 拖拽排序后 重新取值
            for (int j = 1; j < appArray.size(); j++) {
                JSONObject appObject = (JSONObject) appArray.get(j);
                appObject.put("seq", j);
            }
        }
    }

    /**
     * 默认安装（管理员使用）
     * 保存个性化方案（普通用户使用）
     * @param apps
     */
    private void setSaveApps(String apps,boolean isAdminSave,boolean isReFresh){
        // Stores the difference between the given layout and the apps the user may run now,
        // including no-code apps, as XML. Admin saves write the tenant setting under id 0; others
        // write the current user's setting. Each path logs its own operation type.
        PersonalSchemaTemplateUtil personalSchemaTemplateUtil = new PersonalSchemaTemplateUtil();
        //分离保存的方案和实时的方案
        PersonalSchemaInfo savePersonalSchemaInfo = personalSchemaTemplateUtil.getPersonalSchemaInfo(apps);
        JSONArray runtimeApps = portalUtil.getUserHasPerAppIncludNoCode();
        PersonalSchemaInfo runtimePersonalSchemaInfo = personalSchemaTemplateUtil.getPersonalSchemaInfo(runtimeApps.toString());

        String difXML = "";
        difXML = new PersonalSchemaTemplateUtil().buildDiffXml(savePersonalSchemaInfo,runtimePersonalSchemaInfo,true);

        Long userId = Long.parseLong(RequestContext.get().getUserId());
        if(isAdminSave){
            UserConfigServiceHelper.setSetting(0L,TENANTCONFIGKEY,difXML);
            addOperationLog(AppOperationType.MODIFYDEFAULTSCHEME);
        }else{
            UserConfigServiceHelper.setSetting(userId,USERCONFIGKEY,difXML);
            addOperationLog(AppOperationType.MODIFYUSERSCHEME);
        }

        // The cache must be dropped after storing, or getFilterBySchemeAppsWithCache would keep
        // returning the layout from before the save.
        portalUtil.removePageCache();
        // The new portal refreshes the menu only when asked; the old portal always reloads the
        // user scheme and shows a success message.
        if(this.isNewPortal()){
            if(isReFresh){
                AppNavigationMenu appnavigationmenuap = getControl("appnavigationmenuap");
                refreshMyAppPanel(appnavigationmenuap);
            }
        }else{
            this.appStoreList(AppSchemeType.USERSCHEME);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "MyAppPlugin_2",BOS_PORTAL_PLUGIN), 3000);
        }
    }

    /**
     * The enum's numeric value picks the localized operation name, and any other value logs with
     * an empty bridge. Every log entry uses the same entity, id and operation key.
     */
    private void addOperationLog(AppOperationType appOperationType) {
        if(appOperationType == null){
            return;
        }
        MultiLangEnumBridge multiOpName = new MultiLangEnumBridge();
        switch (appOperationType.getValue()) {
            case 1:
                multiOpName = new MultiLangEnumBridge("修改应用个性方案", "MyAppPlugin_25",BOS_PORTAL_PLUGIN);
                break;
            case 2:
                multiOpName = new MultiLangEnumBridge("修改应用默认方案", "MyAppPlugin_26",BOS_PORTAL_PLUGIN);
                break;
            case 3:
                multiOpName = new MultiLangEnumBridge("恢复默认", "MyAppPlugin_28",BOS_PORTAL_PLUGIN);
                break;
            case 4:
                multiOpName = new MultiLangEnumBridge("恢复显示所有应用", "MyAppPlugin_27",BOS_PORTAL_PLUGIN);
                break;
            default:
                break;
        }
        PortalLogUtils.addLog("tenant_myapp", "2deb950100005dac", "modifyScheme", multiOpName, multiOpName);
    }

    /**
     * Runs checks in order, and each can stop the open: blank id; metadata lookup (a KDException
     * becomes an error notification); missing runtime metadata; missing parameters for the two
     * special clouds, which raise confirms answered in confirmCallBack; and the ladder app, which
     * goes to cloudLadderSkip. Only then is the app opened.
     */
    private void gotoApp(GoAppEnum goAppEnum,String appId,String appName){
        if(StringUtils.isEmpty(appId)){
            return;
        }

        AppInfo app = null;
        try {
            app = AppMetadataCache.getAppInfo(appId);
        }catch (KDException e){
            logger.info("getAppInfo error",e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        if (app == null) {
            String message = String.format(ResManager.loadKDString("应用【%s】运行期元数据不存在，请到【开发平台】中确认该应用是否可见并已启用。",
                    "MyAppPlugin_11",BOS_PORTAL_PLUGIN), appId);
            this.getView().showErrorNotification(message);
            return;
        }

        // When the helper returns a non-blank message, it becomes the text of a confirm whose Yes
        // button leads to the parameter menu through btn_config_add.
        if (CLOUD_ID_ICC.equals(app.getCloudId())) {
            String missMsg = YZJSpecialEditionUtils.isMissYzjParams();
            if (StringUtils.isNotBlank(missMsg)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_config_add", this);
                Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消",
                        "MyAppPlugin_13", BOS_PORTAL_PLUGIN));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("去添加参数",
                        "MyAppPlugin_14", BOS_PORTAL_PLUGIN));
                this.getView().showConfirm(missMsg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                return;
            }
        }

        // 判断DMO服务器地址参数
        if (CLOUD_ID_DATA.equals(app.getCloudId()) && APP_INFO_ID_DMO.equals(app.getAppId())) {
            // Reads the server parameter from the app-parameter cache at the root parameter org
            // with account book 0; an empty value blocks the open and offers the parameter console
            // through btn_goto_cts.
            AppParam apm = new AppParam();
            apm.setAppId(APP_ID_DMO);
            apm.setViewType("15");
            apm.setOrgId(ParameterOrgUtils.getParamRootOrgId());
            apm.setActBookId(0L);
            String dmoUrl = (String) SystemParamServiceHelper
                            .loadAppParameterFromCache(apm, PARAM_KEY_DMO);
            if (StringUtils.isEmpty(dmoUrl)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_goto_cts", this);
                Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消",
                        "MyAppPlugin_13", BOS_PORTAL_PLUGIN));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("去添加参数",
                        "MyAppPlugin_14", BOS_PORTAL_PLUGIN));
                String missMsg = ResManager.loadKDString(
                        "请联系管理员配置服务器地址，配置路径为“基础服务云>公共设置>系统参数>数据服务云>数据开发平台”。",
                        "MyAppPlugin_24", BOS_PORTAL_PLUGIN);
                this.getView().showConfirm(missMsg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                return;
            }
        }

        if(CLOUD_LADDER.equals(app.getAppId())){
            this.cloudLadderSkip();
            return;
        }

        String mainPageNumber = app.getHomeNum();
        String homeURL = app.getHomeURL();
        String appNum = app.getNumber();
        // A caller-supplied name wins; otherwise the localized metadata name is used.
        appName = appName == null ? app.getName().getLocaleValue() : appName;
        // A new-window request in the new portal opens home_page for the app number, unless the
        // app's open type is "1", which continues to the paths below.
        if(isNewPortal() && GoAppEnum.NewPortalNewWindowOpen.name().equals(goAppEnum.name()) && !"1".equals(app.getOpenType())){
            getView().openUrl("?formId=home_page&appNumber="+appNum);
            return;
        }

        // In the old portal, an app listed by BrandUpEnum opens by URL only if the user holds at
        // least one of its listed app numbers. Either way the method returns here.
        if(!isNewPortal()){
            List<String> appNumbers = BrandUpEnum.getAppNumbers(appId);
            if (appNumbers != null) {
                if(this.isHasPermApps(appNumbers,appName)){
                    getView().openUrl("?appNumber="+appId);
                }
                return;
            }
        }

        // Main form type "1" opens the configured home URL, and a blank URL does nothing. Other
        // types need a home page number.
        if("1".equals(app.getMainFormType())){
            if (StringUtils.isNotBlank(homeURL)) {
                getView().openUrl(homeURL);
            }
        } else {
            // With no home page, a no-code app opens its generated page; any other app gets an
            // error on the main view (or this view when there is none), and sendFormAction pushes
            // it there.
            if (StringUtils.isBlank(mainPageNumber)) {
                if (NoCodeAppUtils.isFromNoCode(appId, RequestContext.get().getCurrUserId())) {
                    String noCodePageUrl = NoCodeAppUtils.getNoCodePageUrl(appId, "");
                    getView().openUrl(noCodePageUrl);
                    return;
                }
                IFormView mainView = getView().getMainView();
                mainView = mainView==null? this.getView() :mainView;
                mainView.showErrorNotification(ResManager.loadKDString("应用首页未配置，请前往“开发平台”配置后重试。",
                        "MyAppPlugin_15",BOS_PORTAL_PLUGIN));
                getView().sendFormAction(mainView);
                return;
            }
            // Only a metaNotFound error is turned into a message naming the missing home page;
            // every other KDException is rethrown to the caller.
            try {
                OpenPageUtils.openApp(appNum, null, null, this.getView(), appName);
            } catch (KDException ex) {
                if (BosErrorCode.metaNotFound.equals(ex.getErrorCode())) {
                    String message = String.format(ResManager.loadKDString(
                            "应用配置的首页表单【%s】已经不存在，请到【开发平台】进行检查。", "MyAppPlugin_16",
                            BOS_PORTAL_PLUGIN), mainPageNumber);
                    getView().showErrorNotification(message);
                } else {
                    throw ex;
                }
            }
        }


    }

    /**
     * Removes from the given list, in place, every app number the user has no permission for, and
     * returns true if any remain. For example, [x, y] with permitted {y, z} leaves [y] and returns
     * true. With no permitted apps at all, or none left, it shows a message and returns false.
     */
    public boolean isHasPermApps(List<String> appNums,String appName){
        Set<String> resultApps = portalUtil.getUserHasPerAppNumbers();
        if (resultApps == null || resultApps.isEmpty()){
            this.getView().showMessage(String.format(ResManager.loadKDString("无%1$s的应用权限。",
                    "OpenPageUtils_2", BOS_PORTAL_PLUGIN), appName));
            return false;
        }

        Iterator<String> iterator = appNums.iterator();
        while (iterator.hasNext()) {
            String item = iterator.next();
            // 使用Java 8的流API进行筛选
            boolean isExist = resultApps.stream().anyMatch(a->a.equals(item));
            if (!isExist) {
                iterator.remove();
            }
        }

        if(CollectionUtils.isEmpty(appNums)){
            this.getView().showMessage(String.format(ResManager.loadKDString("无%1$s的应用权限。",
                    "OpenPageUtils_2", BOS_PORTAL_PLUGIN), appName));
            return false;
        }
        return true;
    }

    /**
     * Tells the client whether the user is an admin, and whether a reset would change anything:
     * true when the user has a personal setting, or when an admin can see a tenant default
     * setting.
     */
    private void isAdminUser() {
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(userId);
        String personApps = UserConfigServiceHelper.getSetting(userId, USERCONFIGKEY);
        String defaultSchemaApps = UserConfigServiceHelper.getSetting(0L, TENANTCONFIGKEY);

        boolean resetflag = false;
        if (StringUtils.isNotBlank(personApps)){
            resetflag = true;
        }
        if (isAdminUser && StringUtils.isNotBlank(defaultSchemaApps)){
            resetflag = true;
        }

        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("ISMANAGER", isAdminUser);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("APPINDIVIDUALIZATIONSTORELIST", resetflag);
    }

    /**
     * Opens the app edit form modally with the click payload; its result returns through
     * closedCallBack under appinfoeditclosecallback.
     */
    private void editAppInfo(JSONObject arg){
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_runtimeinfoedit");
        parameter.setCaption(ResManager.loadKDString("编辑", "MyAppPlugin_20", BOS_PORTAL_PLUGIN));
        parameter.setCustomParam("appinfo", arg);
        CloseCallBack callBack = new CloseCallBack(this, "appinfoeditclosecallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Same pattern for the cloud edit form, which returns under cloudinfoeditclosecallback.
     */
    private void editCloudInfo(JSONObject arg){
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_cloudinfoedit");
        parameter.setCaption(ResManager.loadKDString("编辑", "MyAppPlugin_20", BOS_PORTAL_PLUGIN));
        parameter.setCustomParam("cloudinfo", arg);
        CloseCallBack callBack = new CloseCallBack(this, "cloudinfoeditclosecallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Asks CloudLadderSkipUtils for an auth response. A null response, or a msg other than
     * "SUCCESS", shows a message with the error code and msg. On success, the client opens the ops
     * URL with the token and the phone as uniqueId.
     */
    private void  cloudLadderSkip(){
        Map<String, Object> cloudLadderResp = CloudLadderSkipUtils.cloudLadderAuth();
        if(Objects.isNull(cloudLadderResp)){
            this.getView().showMessage(ResManager.loadKDString("运维服务返回参数为空，请联系管理员",
                                                               "MyAppPlugin_21", BOS_PORTAL_PLUGIN),
                                       ResManager.loadKDString("运维服务返回参数为空，请联系管理员",
                                                               "MyAppPlugin_21", BOS_PORTAL_PLUGIN),
                                       MessageTypes.Default);
            return;
        }
        if(!"SUCCESS".equals(cloudLadderResp.get("msg"))){
            // The error value is cast to Integer, so the response must store it as an integer.
            Integer error = (Integer) cloudLadderResp.get("error");
            String message = String.format(ResManager.loadKDString("运维服务错误原因：错误码“%1$s”，%2$s，请联系管理员。",
                                                                   "MyAppPlugin_22", BOS_PORTAL_PLUGIN),
                                           error, cloudLadderResp.get("msg"));
            this.getView().showMessage(message);
            return ;
        }
        String phone = CloudLadderSkipUtils.getOPSPhone();
        StringBuilder sb = new StringBuilder(CloudLadderSkipUtils.getOPSUrl());
        sb.append("boss/open/redirect?token=");
        sb.append(cloudLadderResp.get("token"));
        sb.append("&uniqueId=");
        sb.append(phone);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<String, String>(2);
        mpURL.put("url", sb.toString());
        mpURL.put("openStyle", "1");
        // The URL is sent as an openUrl action with openStyle "1" instead of through
        // getView().openUrl.
        proxy.addAction("openUrl", mpURL);
    }

    /**
     * Turns each group into a cloud map with an items list, and apps into maps with id, cloud id,
     * image, localized name and description, and a workbench flag. One items list is made per
     * group and attached when the header is met, so apps land under their group's cloud wherever
     * they sit in the group.
     */
    private void refreshMyAppPanel(AppNavigationMenu appnavigationmenuap){
        JSONArray allApps = this.getMyApps();
        List<Map<String,Object>> cloudListMap = new LinkedList<Map<String,Object>>();
        if(allApps!=null && allApps.size()>0){
            Iterator iterAllApp = allApps.iterator();
            while(iterAllApp.hasNext()){
                JSONArray cloudAndApp = (JSONArray)iterAllApp.next();
                List<Map<String,Object>> appListMap = new LinkedList<Map<String,Object>>();
                Iterator iterCloudAndApp = cloudAndApp.iterator();
                while(iterCloudAndApp.hasNext()){
                    JSONObject cloudOrApp = (JSONObject)iterCloudAndApp.next();
                    // Entries without iscloud are apps; any entry carrying that key, even false,
                    // is handled as a cloud header here.
                    if(cloudOrApp.get("iscloud") == null){
                        //是否显示我的工作台
                        boolean showWorkbench = !"1".equals(cloudOrApp.getString("opentype"));
                        Map<String,Object> appMap = new LinkedHashMap<String,Object>();
                        appMap.put("appId",cloudOrApp.getString("id"));
                        appMap.put("cloudId",cloudOrApp.getString("cloudid"));
                        appMap.put("image",cloudOrApp.getString("image"));
                        appMap.put("name",getLocalValue(cloudOrApp.get("name")));
                        appMap.put("description",getLocalValue(cloudOrApp.get("description")));
                        appMap.put("showWorkbench",showWorkbench);
                        // grayValid is passed through as stored, with no default value.
                        appMap.put("grayValid", cloudOrApp.get("grayValid"));
                        appListMap.add(appMap);
                    }else{
                        Map<String,Object> cloudMap = new LinkedHashMap<String,Object>();
                        cloudMap.put("cloudId",cloudOrApp.getString("id"));
                        cloudMap.put("name",getLocalValue(cloudOrApp.get("name")));
                        cloudMap.put("items",appListMap);
                        cloudMap.put("grayValid", cloudOrApp.get("grayValid"));
                        cloudListMap.add(cloudMap);
                    }
                }
            }
        }
        // An empty or missing layout sends an empty list, which clears the menu.
        appnavigationmenuap.setMyAppData(cloudListMap);
    }

    /**
     * Returns portalUtil's cached, scheme-filtered layout; setSaveApps and the reset clear that
     * cache, so the next call rebuilds it.
     */
    private JSONArray getMyApps() {
        return portalUtil.getFilterBySchemeAppsWithCache();
    }

    /**
     * Tells the client to hide the bos_portal_myapp_new slide form.
     */
    private void closeSlide(){
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String,Object> map = new HashMap<>(2);
        map.put("formId","bos_portal_myapp_new");
        map.put("show",Boolean.FALSE);
        proxy.addAction("showSlideBill", map);
    }

    /**
     * 获取应用菜单数据
     * @param evt
     */
    public void getMenuData(AppNavigationMenuEvent evt) {
        // Loads the menus of one app, filtered for the current user, and sets them on the control.
        // The cloudId argument is passed as-is and may be null. Empty arguments or a blank app id
        // do nothing.
        Map<String, Object> arg = evt.getArgs();
        if(CollectionUtils.isEmpty(arg)){
            return;
        }

        Object appIdObj = arg.get("appId");
        String appId = appIdObj==null?null:appIdObj.toString();

        if(StringUtils.isNotEmpty(appId)){
            AppNavigationMenu appNavigationMenu = getControl("appnavigationmenuap");
            Long userId = RequestContext.get().getCurrUserId();
            List<Map<String, Object>> resultData = menuService.getFilterMenuData(userId, appId,(String)arg.get("cloudId"));
            appNavigationMenu.setMenuData(resultData);
        }

    }

    /**
     * Any exception from openMenu is logged and replaced by a generic message, and the slide is
     * closed whether or not the menu opened.
     */
    public void menuItemClick(AppNavigationMenuEvent evt) {
        Map<String, Object> arg = evt.getArgs();
        if(arg != null && arg.size()>0){
            Object appIdObj = arg.get("appId");
            Object menuIdObj = arg.get("menuId");
            String menuId = menuIdObj==null?null:menuIdObj.toString();
            String appId = appIdObj==null?null:appIdObj.toString();
            if(StringUtils.isEmpty(appId)){
                return;
            }
            try {

                openMenu(appId,menuId);
            }catch (Exception e){
                logger.info("MyAppAbstract#menuItemClick error",e);
                this.getView().showMessage(ResManager.loadKDString("菜单关联的表单数据异常，请联系管理员。","BizAppHomePlugin_17",BOS_PORTAL_PLUGIN));
            }
            closeSlide();
        }
    }

    /**
     * Handles the app's qing menus first: when the menu id is one of them, that entry's form
     * number and form config must exist and the app must resolve, and then the form opens through
     * openApp with a parameter map. Other menus are looked up in metadata; no-code apps open their
     * generated page, and a page menu with no form shows a tip.
     */
    private void openMenu(String appId,String menuId){
        List<AppMenuInfo> qingMenus = menuService.getQingMenuArray(appId);
        List<String> qingMenuIds = getQingMenuIds(qingMenus);
        // 处理轻分析菜单
        if (qingMenus != null && qingMenuIds.contains(menuId)) {
            for (AppMenuInfo qingObj : qingMenus) {
                String qingMenuId = qingObj.getId();
                if (!menuId.equals(qingMenuId)) {
                    continue;
                }
                String formNumber = qingObj.getFormId();
                LocaleString localeString = qingObj.getName();
                String qingMenuName = "";
                if (localeString != null) {
                    qingMenuName = localeString.getLocaleValue();
                }
                String formParams = qingObj.getParams();
                // A blank form number skips the config lookup, so the next two checks tell "form
                // not found" apart from "no form bound".
                FormConfig formConfig = StringUtils.isBlank(formNumber) ? null : FormMetadataCache.getFormConfig(formNumber);
                if (formConfig == null && StringUtils.isNotBlank(formNumber)) {
                    String message = String.format(ResManager.loadKDString(
                            "没有找到轻分析动态编码为 %s 的动态表单，请前往轻分析动态表单管理中维护。", "BizAppHomePlugin_6",
                            BOS_PORTAL_PLUGIN), formNumber);
                    this.getView().showTipNotification(message);
                    return;
                }else if (StringUtils.isBlank(formNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("轻分析菜单未绑定页面，请前往“轻分析”配置。",
                                                                               "BizAppHomePlugin_8",
                                                                               BOS_PORTAL_PLUGIN));
                    return;
                }
                AppInfo app = AppMetadataCache.getAppInfo(appId);
                if (app == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有对应的应用。",
                                                                               "OpenPageUtils_8",
                                                                               BOS_PORTAL_PLUGIN));
                    return;
                }

                String appHomeNum = app.getHomeNum();
                String appName = app.getName().getLocaleValue();

                Map<String, Object> map = new HashMap<>();
                map.put("view", this.getView());
                map.put("formnumber", formNumber);
                map.put("parameter", formParams);
                map.put("menuname", qingMenuName);
                map.put("parametertype", null);
                map.put("openType", null);
                map.put("permItem", null);
                map.put("appname", appName);
                map.put("appmainnumber", appHomeNum);

                // Opens the app by number with the menu id and the map, which carries this view,
                // the qing form and its parameters.
                OpenPageUtils.openApp(app.getNumber(),menuId,map,this.getView());
            }
            // Returns after the qing loop, so a qing menu id never reaches the ordinary menu
            // lookup below.
            return;
        }

        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId,menuId);
        if(menu == null){
            this.getView().showTipNotification(ResManager.loadKDString("查询菜单信息失败",
                    "BizAppHomePlugin_9",BOS_PORTAL_PLUGIN));
            return;
        }
        String formId = menu.getFormId();
        //无码应用特殊处理， 跳转加载动态页面
        if(NoCodeAppUtils.isFromNoCode(appId, RequestContext.get().getCurrUserId())){
            // For no-code apps the menu's form id, which may be blank, goes into the page URL
            // instead of a normal form open; the page-menu check below is not applied to them.
            String noCodePageUrl = NoCodeAppUtils.getNoCodePageUrl(appId, formId);
            this.getView().openUrl(noCodePageUrl);
            return;
        }
        if("page".equals(menu.getMenuType()) && StringUtils.isBlank(formId)){
            this.getView().showTipNotification(ResManager.loadKDString("菜单未绑定对应的页面，请前往“开发平台”配置应用菜单。",
                                                                       "BizAppHomePlugin_10",
                                                                       BOS_PORTAL_PLUGIN));
            return;
        }
        OpenPageUtils.openMenu(this.getView(), menuId,appId);
    }

    /**
     * Collects the non-empty ids of the qing menus in order; null or empty input gives an empty
     * list, never null.
     */
    private List<String> getQingMenuIds(List<AppMenuInfo> qingMenus) {
        List<String> qingMenuIds = new LinkedList<>();
        if (CollectionUtils.isEmpty(qingMenus)) {
            return qingMenuIds;
        }
        for (AppMenuInfo qingObj : qingMenus) {
            String qingMenuId = qingObj.getId();
            if (StringUtils.isNotEmpty(qingMenuId)) {
                qingMenuIds.add(qingMenuId);
            }
        }
        return qingMenuIds;
    }

    /**
     * Missing arguments or null content return at once, while an empty string is still searched.
     * The search is limited to the user's permitted apps through a number-to-id map, and the
     * result map is set on the control.
     */
    public void getSearchResult(AppNavigationMenuEvent evt) {
        Map<String, Object> args = evt.getArgs();
        if(CollectionUtils.isEmpty(args)){
            return;
        }
        Object contentObj = args.get("content");
        String content = contentObj==null?null:contentObj.toString();
        if(content == null){
            return;
        }
        JSONArray myHasPermApps = portalUtil.getUserHasPerAppWithCache();
        Map<String, String> appNumAndIdMap = getAppNumAndIdByJson(myHasPermApps);
        Map<String, Object> menuMap = menuService.getSearchResult(content, appNumAndIdMap);
        AppNavigationMenu appNavigationMenu = getControl("appnavigationmenuap");
        appNavigationMenu.setSearchResult(menuMap);
    }

    /**
     *  获取 apps json里面的应用编号和id
     * @param allApps
     * @return
     */
    private Map<String, String> getAppNumAndIdByJson(JSONArray allApps){
        // Builds an app number to id map from the layout, skipping headers and apps with a blank
        // id. Empty input returns null instead of an empty map. For duplicate numbers the later
        // app wins, and a missing number becomes a null key.
        if(allApps == null || allApps.size() == 0){
            return null;
        }
        Map<String,String> appsMap = new HashMap<>();
        for (Object allApp : allApps) {
            JSONArray cloudAndApp = (JSONArray) allApp;
            for (Object cloudAndAppObj : cloudAndApp) {
                JSONObject cloudOrApp = (JSONObject) cloudAndAppObj;
                if (cloudOrApp.get("iscloud") == null) {
                    String number = cloudOrApp.getString("number");
                    String id = cloudOrApp.getString("id");
                    if (StringUtils.isNotBlank(id)) {
                        appsMap.put(number, id);
                    }
                }
            }
        }
        return appsMap;
    }

    /**
     * 是否是新门户
     */
    public abstract boolean isNewPortal();

}
