/*
 * Drives the portal main page: it wires listeners onto whichever of its controls exist, and runs
 * startup from afterCreateNewData. Some work happens at once there, and other steps are queued as
 * named client callbacks that clientCallBack later hands to private handlers. Subclasses supply
 * the avatar control key, the new-portal switch and the slide-bill setup, and those answers choose
 * between old-portal and new-portal branches throughout. Pinned apps live in
 * bos_portal_userfixedapp rows ordered by sortcode: openUserFixedApp reopens and prunes them on
 * load, and userFixedApp with doUserFixedAppBatch adds or removes them. Per-page flags and cached
 * results sit in the page cache, while search history, message pushes, login-IP tips and the daily
 * usage flag sit in distributed caches keyed by user or account.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.DataCollectServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.FloatMenu;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.TimerElapsedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.license.api.bean.LicenseGrayNotice;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.notification.IconType;
import kd.bos.notification.NotificationBody;
import kd.bos.notification.NotificationFormInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.portal.model.BrandUpEnum;
import kd.bos.portal.model.PortalFormShowInfo;
import kd.bos.portal.plugin.yzj.BaseYZJPlugin;
import kd.bos.portal.plugin.yzj.YZJContext;
import kd.bos.portal.plugin.yzj.enums.YzjAppEnum;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.privacystatement.CountrySourceFactory;
import kd.bos.portal.privacystatement.PrivacyStatementService;
import kd.bos.portal.service.IExtPrivacyStatementService;
import kd.bos.portal.service.PersonalSettingService;
import kd.bos.portal.service.PortalMenuService;
import kd.bos.portal.service.factory.MenuModeFactory;
import kd.bos.portal.service.factory.PrivacyStatementServiceFactory;
import kd.bos.portal.util.DateUtils;
import kd.bos.portal.util.ImageUtil;
import kd.bos.portal.util.ModeTypeUtils;
import kd.bos.portal.util.MyCurrentAppUtil;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalAppMetaDataUtils;
import kd.bos.portal.util.PortalMessageUtils;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.portal.util.SystemParamConfigUtils;
import kd.bos.portal.util.YZJSpecialEditionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.notification.NotificationServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.sysint.servicehelper.KnowledgeServiceHelper;
import kd.bos.sysint.servicehelper.constant.LocationConst;
import kd.bos.sysint.servicehelper.dto.KnowledgeSearchParams;
import kd.bos.threads.ThreadPools;
import kd.bos.util.DisCardUtil;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class MainPageAbstract extends AbstractFormPlugin implements ClickListener, ItemClickListener, TabSelectListener, SearchEnterListener {

    /**
     * Resource project name; it matches the third argument every ResManager.loadKDString call in
     * this class passes as a literal.
     */
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * Key of the avatar image used in brand-up mode in place of the usericon control. Clicking it
     * opens personal settings, and closedCallBack refreshes its URL afterwards.
     */
    public static final String USERICONBRANDUP = "usericonbrandup";


    /**
     * Vector control key. It shares its click branch with KEY_APPLICATION_MARKET_ICON, and
     * brandUpHideControl hides it.
     */
    private static final String APPLICATION_MARKET = "application_market";


    public static final int TOP = 48;


    /**
     * Entity with one row per pinned app per user, using the fields user, bizapp and sortcode.
     * openUserFixedApp reads and prunes it; doUserFixedAppBatch rewrites it.
     */
    private static final String BOS_PORTAL_USERFIXEDAPP = "bos_portal_userfixedapp";

    /**
     * Prefix of YZJ tab page ids, built as prefix + YZJ app id + main page id. checkAppCanFixed
     * also uses it to pick out app numbers that need a metadata check.
     */
    private static final String YZJ_APP_ID_ = "YzjAppId_";


    private static Log logger = LogFactory.getLog(MainPageAbstract.class);


    public static final String SUPERADMIN_DEFAULT_ICON = "/icons/pc/other/superAdministrators_38_38.png";


    public static final String VECTOR_ICON_SHANGLA = "kdfont kdfont-shangla";


    public static final String USER_CENTER_ICON = "/icons/pc/other/grzx_yhzx_24_24.png";


    private static final String BOS_MSG_PUSH = "bos_messagepushlayput";

    /**
     * Shared distributed cache. Keys built from cluster name and account id hold the pushed
     * message text and title, and newportal_dataCollect_<userId> holds the once-a-day usage flag.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MEASSGEPUSH", new DistributeCacheHAPolicy(true, true));

    /**
     * Read and then cleared by showLoginIpTipForm under login_ip_tip- followed by the account id
     * and the user id.
     */
    private static DistributeSessionlessCache loginCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("LOGIN_DATA", (new DistributeCacheHAPolicy(true, true)));

    /**
     * Holds each user's serialized search history under PORTAL_SEARCH_HISTORY plus the user id,
     * with a 30-day expiry that is renewed on each form pick.
     */
    private static LoginCacheService cacheService = new LoginCacheService("PORTAL_DATA");


    private static final String PORTAL_SEARCH_HISTORY = "portal_search_history";


    /**
     * 管理中心的控件标识
     */
    private static final String MANAGE_CENTER = "manage_center";

    /**
     * 通讯录的appId
     */
    private static final String CONTACT = "contact";

    /**
     * App numbers that openUserFixedApp and click route to YZJ portal tabs instead of normal apps.
     * YZJCONTACTAPPID holds the same value as CONTACT, so either constant matches a contact tab.
     */
    private static final String YZJMCAPPID = "manage";
    private static final String YZJCONTACTAPPID = "contact";


    /**
     * brandUpHideControl hides this key and the other control keys below. KEY_TABPAGEAP is also
     * the fallback tab from getMainPageTabKey, and checkLicenseGray forces it active on an EXPIRED
     * notice.
     */
    public static final String KEY_YZJPORTAL = "yzjportal";

    public static final String KEY_TABPAGEAP = "tabpageap";
    public static final String KEY_APPBETA = "appbeta";
    public static final String KEY_TABPAGEMESSAGE = "tabpagemessage";
    public static final String KEY_SEARCHAP = "searchap";
    public static final String KEY_NLP_SEARCHING_CTRL = "nlp_searching_ctrl";
    public static final String KEY_AIS_WEB_XIAO_K = "ais_web_xiao_k";
    private static final String KEY_MANAGE_CENTER = MANAGE_CENTER;
    private static final String KEY_CONTACT = CONTACT;
    private static final String KEY_APPLICATION_MARKET_ICON = "application_market_icon";
    private static final String KEY_MENULISTPANEL = "menulistpanel";
    private static final String KEY_GPT_HOME_PAGE = "gpt_home_page";
    private static final String KEY_LOGO = "logo";
    private static final String KEY_MYMARKSAPP = "mymarksapp";

    /**
     * Icon path that openYzjPortal passes as appImageUrl to every YZJ portal tab it opens.
     */
    private static final String DEFAULT_ICONURL = "icons/pc/entrance/devops_khxx_48_48.png";




    /**
     * Created in initialize from this page's cache. Only filterPermAppInfo uses it, to fetch the
     * menu ids the user may open, so it is null until initialize has run.
     */
    private PortalMenuService menuService;

    /**
     * Key of the avatar Image control. setUserIcon calls setUrl on the control found by this key
     * without a presence check, so the subclass form must contain it.
     */
    public abstract String getUsericon();

    /**
     * Old-portal versus new-portal switch, read by startup, click, guide, tab-select, search and
     * pinning code.
     */
    public abstract boolean isNewPortal();

    /**
     * Called once from afterCreateNewData with the client view proxy, after the YZJ tab setup and
     * before pinned apps open.
     */
    public abstract void setSlideBill(IClientViewProxy proxy);


    /**
     * Creates the menu service before any search handler can need it.
     */
    @Override
    public void initialize() {
        this.menuService = new PortalMenuService(this.getPageCache());
    }


    /**
     * Each control is looked up by key and wired only when present, so a subclass form may leave
     * any of them out. homepagetabap gets both a tab-select and a click listener because pin and
     * unpin requests arrive as clicks on it; menulistpanel is wired through addClickListeners
     * without a lookup.
     */
    @Override
    public void registerListener(EventObject e) {
        Image icon = (Image) this.getControl(getUsericon());
        if (icon != null) {
            icon.addClickListener(this);
        }
        Vector taskandmsg = (Vector) this.getControl("taskandmsg");
        if (taskandmsg != null) {
            taskandmsg.addClickListener(this);
        }
        Image iconBrandUp = (Image) this.getControl(USERICONBRANDUP);
        if (iconBrandUp != null) {
            iconBrandUp.addClickListener(this);
        }
        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        Tab homepagetabap = this.getControl("homepagetabap");
        if (homepagetabap != null) {
            homepagetabap.addTabSelectListener(this);
            homepagetabap.addClickListener(this);
        }
        FloatMenu floatMenu = this.getControl("floatmenu");
        if (floatMenu != null) {
            floatMenu.addItemClickListener(this);
        }
        Image help = (Image) this.getControl("help");
        if (help != null) {
            help.addClickListener(this);
        }
        Search searchap = this.getControl("searchap");
        if (searchap != null) {
            searchap.addEnterListener(this);
            searchap.addItemClickListener(this);
        }
        Vector vector = this.getControl("menulisticon");
        if (vector != null) {
            vector.addClickListener(this);
        }
        this.addClickListeners(new String[]{KEY_MENULISTPANEL});
        Image logo = (Image) this.getControl(KEY_LOGO);
        if (logo != null) {
            logo.addClickListener(this);
        }
        Image applicationMarketLogo = (Image) this.getControl(KEY_APPLICATION_MARKET_ICON);
        if (applicationMarketLogo != null) {
            applicationMarketLogo.addClickListener(this);
        }
        Vector amIcon = (Vector) this.getControl(APPLICATION_MARKET);
        if (amIcon != null) {
            amIcon.addClickListener(this);
        }
        Vector mcIcon = (Vector) this.getControl(KEY_MANAGE_CENTER);
        if (mcIcon != null) {
            mcIcon.addClickListener(this);
        }
        Vector contactIcon = (Vector) this.getControl(KEY_CONTACT);
        if (contactIcon != null) {
            contactIcon.addClickListener(this);
        }
        Vector myMarksApp = (Vector) this.getControl(KEY_MYMARKSAPP);
        if (myMarksApp != null) {
            myMarksApp.addClickListener(this);

        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        // flexpanelap is shown only while the YZJ special-edition setting is off.
        Boolean visible = !YZJSpecialEditionUtils.isOpenYunzhiJiaSetting();
        this.getView().setVisible(visible, new String[]{"flexpanelap"});

        // 搜索框是否显示
        setSearchControlVisible();

        // msgNotice is queued without a delay argument; clientCallBack then runs showMsgNotice on
        // a thread pool.
        this.getView().addClientCallBack("msgNotice");

        excuteAICommand();
    }


    /**
     * 是否支持新门户
     */
    private boolean isSupportAndFirstOpenNewPortal() {
        // True only when galaxy mode is off, the tenant supports the new portal, the session has
        // no tempnewportal attribute, and the user has no bos_user_params_config row or one whose
        // firstnewportal is false.
        if (ModeTypeUtils.isGalaxyMode()) {
            return false;
        }
        boolean isSupport = this.supportNewPortal();
        // Any non-blank tempnewportal session attribute turns the check off for the rest of this
        // session.
        if (StringUtils.isNotBlank(SessionManager.getAttributeFromSession(RequestContext.get().getGlobalSessionId(), "tempnewportal"))) {
            isSupport = false;
        }
        if (isSupport) {
            // Same lookup as isFirstOpenNewPortal: a missing config row counts as a first open.
            QFilter filter = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user_params_config", new QFilter[]{filter});
            return dynamicObject == null || !dynamicObject.getBoolean("firstnewportal");
        }
        return isSupport;
    }

    /**
     * A tenant that isInitailVersion(6) reports as new is always supported. Otherwise the tenant
     * property enable_new_portal must be "true" in any letter case after trimming; a blank or any
     * other value means unsupported.
     */
    private boolean supportNewPortal() {
        boolean isNewTenant = InitailVersionServiceHelper.isInitailVersion(6);
        if (isNewTenant) {
            return true;
        }

        boolean isSupport = false;
        String supportString = SystemPropertyUtils.getProptyByTenant("enable_new_portal", RequestContext.get().getTenantId());
        if (StringUtils.isNotBlank(supportString) && "true".equalsIgnoreCase(supportString.trim())) {
            isSupport = true;
        }
        return isSupport;

    }

    /**
     * 当前用户是否首次打开新门户。
     */
    private boolean isFirstOpenNewPortal() {
        // Cached single-row lookup by user id; showNewPortalGuide uses it without the support
        // checks.
        QFilter filter = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user_params_config", new QFilter[]{filter});
        return dynamicObject == null || !dynamicObject.getBoolean("firstnewportal");
    }

    /**
     * 云之家，整合平台查找url
     */
    private void executeYZJPortalLogic() {
        // Acts only when the YZJ portal is started. It renames tabpageap in the request language,
        // shows the YZJ portal, message and contact tabs, and sets manage_center visibility from
        // isYzjAdmin.
        boolean startPortal = YZJSpecialEditionUtils.isStartPortal();
        if (startPortal) {
            TabPage tabPage = (TabPage) this.getView().getControl("tabpageap");
            String local = RequestContext.get().getLang().name();
            tabPage.setText(new LocaleString(local, ResManager.loadKDString("个人工作台", "MainPagePlugin_0", "bos-portal-plugin")));
            this.getView().setVisible(Boolean.TRUE, new String[]{"yzjportal"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"tabpagemessage"});
            this.getView().setVisible(isYzjAdmin(), new String[]{"manage_center"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"contact"});


            // The portal iframe is not loaded here. initialYzjPortal loads it when clientCallBack
            // receives this callback, queued with delay argument 100.
            this.getView().addClientCallBack("initialYzjPortal", 100);
        }
    }

    /**
     * 初始化云之家portal表单
     */
    private void initialYzjPortal() {
        // Hides floatmenu when yzjportal is the current tab, matching tabSelected, which shows
        // floatmenu only on tabpageap.
        String currentTab = ((Tab) this.getView().getControl("tabap")).getCurrentTab();
        if ("yzjportal".equals(currentTab)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"floatmenu"});
        }
        IFrame iFrame = this.getControl("iframeportal");
        // The initialized_yzjportal page-cache flag makes later calls leave the iframe source
        // alone once it has been set.
        String initialized = this.getPageCache().get("initialized_yzjportal");
        try {
            String yzjUrl = BaseYZJPlugin.getYzjUrl("portal");
            // The source is set at most once per page. A blank URL is turned into a KDException,
            // so it reaches the same catch as any getYzjUrl failure: flexpanelap3 is hidden, the
            // error panel flexpanelap5 is shown and the message goes into labelap1.
            if (!"true".equalsIgnoreCase(initialized) && StringUtils.isNotBlank(yzjUrl)) {
                // 防止重复刷新门户
                iFrame.setSrc(yzjUrl);
                this.getPageCache().put("initialized_yzjportal", "true");
            }
            if (StringUtils.isBlank(yzjUrl)) {
                throw new KDException(new ErrorCode("fail", ResManager.loadKDString(
                        "访问云之家失败，请先确认智能协同云参数配置是否正确，再检查当前用户信息是否与云之家一致。",
                        "MainPagePlugin_2", "bos-portal-plugin")));
            }
        } catch (Exception e) {
            logger.info("initialYzjPortal error", e);
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap5"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3"});
            this.changePageTips(e.getMessage(), "labelap1");
        }
    }

    /**
     * 初始化消息的url
     */
    private void initialYzjXiaoxi() {
        // tabSelected calls this on every selection of tabpagemessage. The initialized_xiaoxi flag
        // makes each call after the first successful load return at once.
        String initialized = this.getPageCache().get("initialized_xiaoxi");
        if ("true".equalsIgnoreCase(initialized)) {
            return;
        }
        IFrame iFrameMessage = this.getControl("iframemessage");
        try {
            String yzjUrl = BaseYZJPlugin.getYzjUrl("xiaoxi");
            // 防止重复刷新门户
            if (StringUtils.isNotBlank(yzjUrl)) {
                iFrameMessage.setSrc(yzjUrl);
                //初始化标志保存到form cache
                this.getPageCache().put("initialized_xiaoxi", "true");
            }
            // A blank URL raises a KDException caught just below, which shows flexpanelap51 with
            // the message in labelap11. The flag stays unset, so the next selection of the message
            // tab tries again.
            if (StringUtils.isBlank(yzjUrl)) {
                throw new KDException(new ErrorCode("fail", ResManager.loadKDString(
                        "访问云之家失败，请先确认智能协同云参数配置是否正确，再检查当前用户信息是否与云之家一致。",
                        "MainPagePlugin_2", "bos-portal-plugin")));
            }
        } catch (Exception e) {
            logger.info("initialYzjXiaoxi error", e);
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap51"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap31"});
            this.changePageTips(e.getMessage(), "labelap11");
        }
    }

    /**
     * Writes a message into the Label with the given key; that key must name an existing Label
     * because setText is called directly.
     */
    private void changePageTips(String msg, String key) {
        Label label = this.getControl(key);
        label.setText(msg);
    }

    /**
     * 是否是云之家管理员
     */
    private boolean isYzjAdmin() {
        // 先写成false
        return false;
    }

    /**
     * 搜索框是否显示，只有有平台自己的搜索框
     */
    private void setSearchControlVisible() {
        // Acts only when the page cache lacks has_nlp_searching_plugin="true": then the NLP search
        // control is hidden and the platform searchap box is shown. When the flag is set, both
        // controls are left as they are.
        String hasNLPSearchingPlugin = this.getPageCache().get("has_nlp_searching_plugin");
        boolean found = "true".equals(hasNLPSearchingPlugin);
        if (!found) {// 老门户
            this.getView().setVisible(Boolean.FALSE, new String[]{"nlp_searching_ctrl"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"searchap"});
        }
    }

    /**
     * 引导页圆圈及文字
     *
     * @return
     */
    private Map<String, Object> getSingleHomepageGuideData() {
        // zh_CN and zh_TW sessions keep the first picture, and every other language gets the
        // second. The item targets appbeta_homepagetab on this page with showPos 1 and zero
        // offsets.
        String pictureUrl = "/images/pc/other/talk2.png";
        Lang lang = RequestContext.get().getLang();
        if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
            pictureUrl = "/images/pc/other/ksyy.png";
        }

        Map<String, Object> guideItem = getSingleGuideItemData(this.getView().getPageId(), "appbeta_homepagetab", "", 1, pictureUrl, 0, 0);
        return guideItem;
    }

    /**
     * Puts one item directly under guideItems, unlike the guide builders below, which put a list
     * there. The item has no tip block.
     */
    private Map<String, Object> getSingleGuideItemData(String pageId, String key, String extendPic, int showPos, String explainPic, int alltop, int allleft) {
        Map<String, Object> guideItemsData = new HashMap<>();
        Map<String, Object> guideItem = new HashMap<>();
        guideItem.put("pageId", pageId);
        guideItem.put("key", key);
        guideItem.put("extendPic", extendPic);
        guideItem.put("showPos", showPos);
        guideItem.put("explainPic", explainPic); //说明图片
        Map<String, Object> alloffset = new HashMap<>();
        alloffset.put("top", alltop);
        alloffset.put("left", allleft);
        guideItem.put("offset", alloffset);
        guideItemsData.put("guideItems", guideItem);
        return guideItemsData;
    }

    /**
     * Builds the new-portal guide. The step values run "1" to "7" in the order the items are
     * added. Every item is created with isNewGuide true, and steps "3" to "5" also carry a
     * sampleGraph block.
     */
    public static Map<String, Object> getNewPortalGuideData(IFormView formView) {
        Map<String, Object> guideItemsData = new HashMap<>();
        List<Map<String, Object>> guideItems = new ArrayList<>();
        // 1、菜单导航：/images/pc/other/qd_cddh_560_260.png，菜单导航，菜单入口，支持打开最近使用和收藏的菜单。
        Map<String, Object> guideItemFirst = getGuideItemData(
                "/images/pc/other/qd_cddh_560_260.png",
                ResManager.loadKDString("菜单导航", "MainPageNewPlugin_6", "bos-portal-plugin"),
                ResManager.loadKDString("菜单入口，支持打开最近使用和收藏的菜单。", "MainPageNewPlugin_7", "bos-portal-plugin"),
                "1", 0, 0, formView.getPageId(), "flexpanelap10",
                1, "", 0, 0, -6, Boolean.TRUE);
        guideItems.add(guideItemFirst);

        //4、LOGO：点击回到首页。
        Map<String, Object> guideItemFour = getGuideItemData(
                "",
                "LOGO",
                ResManager.loadKDString("点击回到首页。", "MainPageNewPlugin_12", "bos-portal-plugin"),
                "2", 0, 0, formView.getPageId(), "logoflexpanel",
                1, "", 0, 0, 0, Boolean.TRUE);
        guideItems.add(guideItemFour);


        //5、导航页签：/images/pc/other/xsyd_yq_280_130.png，导航页签，全新导航减少空间占用，更好地收纳页签。
        Map<String, Object> guideItemFive = getSampleGraphGuideItemData(
                "/images/pc/other/xsyd_yq_280_130.png",
                ResManager.loadKDString("导航页签", "MainPageNewPlugin_13", "bos-portal-plugin"),
                ResManager.loadKDString("全新导航减少空间占用，更好地收纳页签。", "MainPageNewPlugin_14", "bos-portal-plugin"),
                "3", 0, 8, formView.getPageId(), "homepagetabap", 1, "", 0, 0, -8,
                965, 52, "/images/pc/other/xsyd_dhyq1_954_50.png", 8, 0, Boolean.TRUE);
        // Step "3" adds a 965 by 52 sample graph placed at graph left 8, top 0, with the border
        // hidden.
        guideItems.add(guideItemFive);
        //6、已打开应用：空白，通过下拉快速切换或关闭已打开的应用。
        Map<String, Object> guideItemSix = getSampleGraphGuideItemData(
                "",
                ResManager.loadKDString("已打开应用", "MainPageNewPlugin_15", "bos-portal-plugin"),
                ResManager.loadKDString("通过下拉快速切换或关闭已打开的应用。", "MainPageNewPlugin_16", "bos-portal-plugin"), "4", 34, 134,
                formView.getPageId(), "xsydflex", 3, "", 0, 0, 8, 127, 197,
                "/images/pc/other/xsyd_qhyy1_136_197.png", 8, -23, Boolean.TRUE);
        guideItems.add(guideItemSix);


        //7、应用首页：空白，点击可跳转到应用首页。
        Map<String, Object> guideItemSeven = getSampleGraphGuideItemData(
                "",
                ResManager.loadKDString("应用首页", "MainPageNewPlugin_17", "bos-portal-plugin"), ResManager.loadKDString("点击可跳转到应用首页。", "MainPageNewPlugin_18", "bos-portal-plugin")
                , "5", 7, 0, formView.getPageId(), "homepagetabap",
                1, "", 0, 0, -8, 84, 54,
                "/images/pc/other/xxyd_yysy1_84_51.png",
                0, 0, Boolean.FALSE);
        // Step "5" targets homepagetabap again, like step "3", but with its own 84 by 54 graph. It
        // is the only sample-graph item with hideBorder false.
        guideItems.add(guideItemSeven);


        // 2、消息：/images/pc/other/xxyd_xx1_280_130.png，消息，独立的通知消息，待办任务和消息不会错过。
        Map<String, Object> guideItemEight = getGuideItemData(
                "/images/pc/other/xxyd_xx1_280_130.png",
                ResManager.loadKDString("消息", "MainPageNewPlugin_19", "bos-portal-plugin"), ResManager.loadKDString("独立的通知消息，待办任务和消息不会错过。", "MainPageNewPlugin_20", "bos-portal-plugin"), "6",
                5, -284, formView.getPageId(),
                "taskandmsg", 1, "", 0, 0, 265, Boolean.TRUE);
        // Step "6" passes tip offset top 5, left -284 and arrowOffset 265; getGuideItemData copies
        // these into tip.offset and tip.arrowOffset unchanged.
        guideItems.add(guideItemEight);

        //3、侧边栏：/images/pc/other/xxyd_cbl1_280_130.png，侧边栏，全新右侧边栏，更大容量，收放自如。
        Map<String, Object> guideItemNine = getGuideItemData(
                "/images/pc/other/xxyd_cbl1_280_130.png",
                ResManager.loadKDString("侧边栏", "MainPageNewPlugin_21", "bos-portal-plugin"), ResManager.loadKDString("全新右侧边栏，更大容量，收放自如。", "MainPageNewPlugin_22", "bos-portal-plugin"), "7",
                0, 0, formView.getPageId(),
                "homepagesidebarap", 2, "", 300, 0, 215, Boolean.TRUE);
        // Step "7" is the only item with showPos 2, and the only one with a non-zero whole-item
        // offset (top 300).
        guideItems.add(guideItemNine);


        guideItemsData.put("guideItems", guideItems);
        return guideItemsData;
    }

    /**
     * Builds the normal tip item with isNewGuide true, then attaches a sampleGraph map holding
     * width, height, image path, left/top offset and the hideBorder flag. Steps "3" to "5" of the
     * new-portal guide are built this way.
     */
    public static Map<String, Object> getSampleGraphGuideItemData(
            String icourl, String title,
            String content, String step, int tiptop, int tipleft, String pageId,
            String key, int showPos, String extendPic, int alltop, int allleft, int arrowOffset, int graphWidth, int graphHeight, String graphImg, int graphLeft, int graphTop, boolean hideBorder) {
        Map<String, Object> guideItem = getGuideItemData(icourl,
                title,
                content,
                step,
                tiptop, tipleft,
                pageId, key, showPos, extendPic, alltop, allleft, arrowOffset,
                Boolean.TRUE);
        Map<String, Object> sampleGraph = new HashMap<>();
        sampleGraph.put("width", graphWidth);
        sampleGraph.put("height", graphHeight);
        sampleGraph.put("img", graphImg);
        sampleGraph.put("left", graphLeft);// 横坐标：引导页展示的图片和引导图片的偏移量
        sampleGraph.put("top", graphTop);
        sampleGraph.put("hideBorder", hideBorder);// 是否影藏说明元素边框
        guideItem.put("sampleGraph", sampleGraph);
        return guideItem;

    }

    /**
     * 首页引导页
     *
     * @param formView
     * @return
     */
    @SdkInternal
    public static Map<String, Object> getHomepageGuideData(IFormView formView) {
        // Builds the six-step old-portal guide that firstLoginTip sends as a showGuide action.
        // Steps "1" and "2" target controls on this page through its page id; steps "3" to "6"
        // pass an empty page id with client-side keys. Each content string joins two or three
        // localized lines with line breaks.
        Map<String, Object> guideItemsData = new HashMap<>();
        List<Map<String, Object>> guideItems = new ArrayList<>();
        //第一个圆圈
        Map<String, Object> guideItem = getGuideItemData(
                "/images/pc/emotion/emotional_personal_center_100_100.png",
                ResManager.loadKDString("个人中心", "MainPagePlugin_3", "bos-portal-plugin"),
                ResManager.loadKDString("个人通知、切换皮肤、切换组织", "MainPagePlugin_4", "bos-portal-plugin")
                        + "\r\n" + ResManager.loadKDString("体验更加人性化的个人中心", "MainPagePlugin_5", "bos-portal-plugin"),
                "1", 14, -25, formView.getPageId(), "usericon",
                1, "", -15, -324, 324);
        // Step "1" anchors on usericon with tip offset top 14, left -25, whole offset top -15,
        // left -324 and arrowOffset 324. It is the only step here with showPos 1; the others use
        // 2.
        guideItems.add(guideItem);
        //第二个圆圈
        Map<String, Object> guideItemSecond = getGuideItemData(
                "/images/pc/emotion/emotional_layout_100_100.png",
                ResManager.loadKDString("个性化布局", "MainPagePlugin_6", "bos-portal-plugin"),
                ResManager.loadKDString("添加卡片、灵活布局", "MainPagePlugin_7", "bos-portal-plugin")
                        + "\r\n" + ResManager.loadKDString("打造属于你自己的个性化首页", "MainPagePlugin_8", "bos-portal-plugin"),
                "2", 15, 0, formView.getPageId(), "adjustlayout",
                2, "", -15, 0, -8);
        guideItems.add(guideItemSecond);
        //第三个圆圈
        Map<String, Object> guideItemThird = getGuideItemData(
                "/images/pc/emotion/emotional_cloud_100_100.png",
                ResManager.loadKDString("云之家沟通", "MainPagePlugin_9", "bos-portal-plugin"),
                ResManager.loadKDString("云之家即时IM", "MainPagePlugin_10", "bos-portal-plugin")
                        + "\r\n" + ResManager.loadKDString("随时随地与同事发起沟通", "MainPagePlugin_11", "bos-portal-plugin"),
                "3", -147, 0, "", "yunzhijia",
                2, "", 15, 0, 110);
        guideItems.add(guideItemThird);
        //第四个圆圈
        Map<String, Object> guideItemFourth = getGuideItemData(
                "/images/pc/emotion/krobot_100_100.png",
                ResManager.loadKDString("小K智能助理", "MainPagePlugin_12", "bos-portal-plugin"),
                ResManager.loadKDString("语音助理，时刻待命", "MainPagePlugin_13", "bos-portal-plugin")
                        + "\r\n" + ResManager.loadKDString("准备好助你一臂之力", "MainPagePlugin_14", "bos-portal-plugin"),
                "4", -173, 0, "", "xiaok",
                2, "", 0, 0, 150);
        guideItems.add(guideItemFourth);
        //第五个圆圈
        Map<String, Object> guideItemFifth = getGuideItemData(
                "/images/pc/emotion/emotional_feedback_100_100.png",
                ResManager.loadKDString("体验评价", "MainPagePlugin_15", "bos-portal-plugin"),
                ResManager.loadKDString("用户的满意是我们前进的动力", "MainPagePlugin_16", "bos-portal-plugin")
                        + "\r\n" + ResManager.loadKDString("随时期待听到你最真实的评价", "MainPagePlugin_17", "bos-portal-plugin"),
                "5", -215, 0, "", "feedback",
                2, "", 0, 0, 190);
        guideItems.add(guideItemFifth);
        //第六个圆圈
        Map<String, Object> guideItemSixth = getGuideItemData(
                "/icons/pc/application/xscgrh_48_48.png",
                ResManager.loadKDString("陈立言个人号", "MainPagePlugin_18", "bos-portal-plugin"),
                ResManager.loadKDString("感谢您选择星河的产品，所有服务入口", "MainPagePlugin_19", "bos-portal-plugin") + "\n"
                        + ResManager.loadKDString("已统一到陈立言个人号，如果您有任何建议", "MainPagePlugin_20", "bos-portal-plugin") + "\n"
                        + ResManager.loadKDString("（不限于产品和服务），欢迎与我们交流！", "MainPagePlugin_21", "bos-portal-plugin"),
                "6", -215, 0, "", "robertnumber",
                2, "", 0, 0, 190);
        // Steps "5" and "6" share the same offsets: tip top -215, arrowOffset 190 and a zero
        // whole-item offset.
        guideItems.add(guideItemSixth);


        guideItemsData.put("guideItems", guideItems);
        return guideItemsData;
    }

    /**
     * Old-portal overload; it builds the same item shape with isNewGuide false.
     */
    private static Map<String, Object> getGuideItemData(String icourl, String title,
                                                        String content, String step,
                                                        int tiptop, int tipleft, String pageId,
                                                        String key, int showPos, String extendPic, int alltop, int allleft, int arrowOffset) {
        return getGuideItemData(icourl, title,
                content, step,
                tiptop, tipleft, pageId,
                key, showPos, extendPic, alltop, allleft, arrowOffset, false);
    }

    /**
     * The tip map holds icon, title, content, step, its own top/left offset and arrowOffset. The
     * outer map holds pageId, target key, showPos, extendPic, isNewGuide and a second offset for
     * the whole item. Example: step "2" of the homepage guide gives tip.offset {top 15, left 0},
     * offset {top -15, left 0} and arrowOffset -8.
     */
    private static Map<String, Object> getGuideItemData(String icourl, String title,
                                                        String content, String step,
                                                        int tiptop, int tipleft, String pageId,
                                                        String key, int showPos, String extendPic, int alltop, int allleft, int arrowOffset, boolean isNewPortal) {
        Map<String, Object> guideItem = new HashMap<>();
        Map<String, Object> tip = new HashMap<>();
        tip.put("icourl", icourl);
        tip.put("title", title);
        tip.put("content", content);
        tip.put("step", step);
        Map<String, Object> offset = new HashMap<>();
        offset.put("top", tiptop);
        offset.put("left", tipleft);
        tip.put("offset", offset);
        tip.put("arrowOffset", arrowOffset);
        guideItem.put("tip", tip);
        guideItem.put("pageId", pageId);

        guideItem.put("key", key);
        guideItem.put("showPos", showPos);
        guideItem.put("extendPic", extendPic);

        guideItem.put("isNewGuide", isNewPortal);
        Map<String, Object> alloffset = new HashMap<>();
        alloffset.put("top", alltop);
        alloffset.put("left", allleft);
        guideItem.put("offset", alloffset);
        return guideItem;
    }

    /**
     * Dispatches callbacks queued with addClientCallBack by their name. firstLogin is honoured
     * only while the old portal is active, msgNotice is handed to a thread pool instead of running
     * in this call, and names not listed here are ignored.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if ("personalInfo".equals(e.getName())) {
            showUserInfo();
        } else if ("msgNotice".equals(e.getName())) {
            ThreadPools.executeOnce("MainPageAbstract--showMsgNotice", this::showMsgNotice);
        } else if (!this.isNewPortal() && "firstLogin".equals(e.getName())) {
            firstLoginTip();
            // 旧门户的沟通，即时通讯，应用市场等操作都在前台处理
        } else if ("showNewPortalGuide".equals(e.getName())) {
            showNewPortalGuide();
        } else if ("newPortalDataCollectOneDay".equals(e.getName())) {
            newPortalDataCollectOneDay();
        } else if ("switchOrgByLoginOrgNumber".equals(e.getName())) {
            switchOrgByLoginOrgNumber();
        } else if ("privacystmtSearch".equals(e.getName())) {
            privacystmtSearch();
        } else if ("showWebXiaoK".equals(e.getName())) {

            showWebXiaoK();
        } else if (Objects.equals("gptInfo", e.getName())) {
            showGPTPage();
        } else if ("initialYzjPortal".equals(e.getName())) {
            this.initialYzjPortal();
        } else if ("openFixedApp".equals(e.getName())) {
            this.openFixedApp();
        } else if (Objects.equals("nlpSearch", e.getName())) {
            // 聚合了小k
            showNLPSearch();
        } else if ("showExtPsmtForm".equals(e.getName())) {
            showExtPsmtForm();
        }
    }

    /**
     * nlp的搜索
     */
    private void showNLPSearch() {
        // Embeds nlp_search into the kd_cq_custom_nlp_search_c container. A failure is only
        // logged; the user sees nothing.
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("nlp_search");
            fsp.getOpenStyle().setTargetKey("kd_cq_custom_nlp_search_c");
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            this.getView().showForm(fsp);
        } catch (Exception e) {
            logger.info("MainPageAbstract showGPTPage error", e);
        }
    }

    /**
     * 展示飞元首页面
     */
    private void showGPTPage() {
        // Embeds gpt_gai_form into gpt_gai_panel. afterCreateNewData calls this first, whatever
        // the GPT home switch says; a failure is only logged.
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("gpt_gai_form");
            fsp.getOpenStyle().setTargetKey("gpt_gai_panel");
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            this.getView().showForm(fsp);
        } catch (Exception e) {
            logger.info("MainPageAbstract showGPTPage error", e);
        }
    }

    /**
     * 展示web小K页面
     */
    private void showWebXiaoK() {
        // Embeds xiao_k_frontpage into kd_cq_custom_xiao_k_ctrl. Unlike the two embeds above, a
        // failure also shows the user a tip notification. It is queued only when the GPT home
        // switch is on.
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("xiao_k_frontpage");
            fsp.getOpenStyle().setTargetKey("kd_cq_custom_xiao_k_ctrl");
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            this.getView().showForm(fsp);
        } catch (Exception e) {
            logger.info("MainPageAbstract showWebXiaoK error", e);
            this.getView().showTipNotification(ResManager.loadKDString("小k加载失败，请联系系统管理员。", "MainPageAbstract_0", "bos-portal-plugin"));
        }
    }

    /**
     * 显示马上去体验新门户！
     */
    private void showNewPortalGuide() {
        // Does nothing in galaxy mode. For a first-time user the showNewPortalGuide page-cache
        // flag is set before the start form opens; closeGuide removes that flag, so the completion
        // form can follow at most once per start.
        if (ModeTypeUtils.isGalaxyMode()) {
            return;
        }
        if (this.isFirstOpenNewPortal()) {
            this.getPageCache().put("showNewPortalGuide", "true");

            this.showGuideForm(ResManager.loadKDString("新门户使用指引", "MainPageNewPlugin_2", "bos-portal-plugin"),
                    ResManager.loadKDString("本次改版对整体框架进行了全新设计，为了帮助您更快适应新版本，请跟随我开始本次体验之旅。", "MainPageNewPlugin_3", "bos-portal-plugin"),
                    "/images/pc/other/xsyd_ks_368_96.png", Boolean.TRUE);
        }
    }

    /**
     * 引导页。
     *
     * @param isStart 是开始，还是结束
     */
    private void showGuideForm(String title, String content, String imageUrl, Boolean isStart) {
        // Opens bos_newportal_guide as a modal without title or close button, passing title,
        // content, image and isStart as custom params. The same form serves the start screen
        // (isStart true) and the completion screen (false).
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_newportal_guide");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(false);
        fsp.setShowClose(false);
        Map<String, Object> customMap = new HashMap<>();
        customMap.put("title", title);
        customMap.put("content", content);
        customMap.put("imageUrl", imageUrl);
        customMap.put("isStart", isStart);
        fsp.setCustomParams(customMap);
        this.getView().showForm(fsp);
    }

    /**
     * 温馨提示，您已开启了新版界面，个人中心里可以关闭新版界面。
     */
    private void showNewPortalTip() {
        // firstLoginTip opens this modal tip form instead of the homepage guide when
        // isSupportAndFirstOpenNewPortal is true.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_newportal_tips");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(false);
        fsp.setShowClose(false);
        this.getView().showForm(fsp);
    }


    /**
     * 隐私协议查询
     */
    private void privacystmtSearch() {

        // Asks PrivacyStatementService which statements this user still has to sign for this form
        // id, language and country. An empty result opens nothing; otherwise the map is serialized
        // into the data param of a modal privacystmtsignpage with no close button.
        String formid = this.getView().getFormShowParameter().getFormId();

        RequestContext context = RequestContext.get();

        String locale = context.getLang().name();

        Long userId = context.getCurrUserId();

        PrivacyStatementService permissionServiceImpl =
                new PrivacyStatementService();

        Map<String, String> userPrivacyStmt =
                permissionServiceImpl.getUserPrivacyStmt(formid, locale, userId, CountrySourceFactory.getCountryId());
        if (!CollectionUtils.isEmpty(userPrivacyStmt)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("privacystmtsignpage");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("data", SerializationUtils.toJsonString(userPrivacyStmt));
            fsp.setShowClose(Boolean.FALSE);
            this.getView().showForm(fsp);
        }
    }


    /**
     * Runs on a pool thread started from clientCallBack. After the notice sending, it shows
     * activity messages for the root page with a null app number; tabSelected later repeats that
     * call for a specific app.
     */
    private void showMsgNotice() {
        // 查询工作流中心未发送邮件的消息，一封邮件只发送一条消息，它通过邮件配置里启用配置，调用发送邮件api实现
        long userId = RequestContext.get().getCurrUserId();
        MessageCenterServiceHelper.sendNoticeMessageByLoginUser(userId);

        String rootPageId = this.getView().getPageId();
        PortalMessageUtils.showActivityMessageAsync(rootPageId, null);
    }


    /**
     * Startup for a new main page. Page setup runs inline: GPT panel, YZJ tabs, old-portal app
     * list, slide bill, pinned apps, avatar, message push, brand-up hiding and tooltips. User
     * prompts are queued as client callbacks with delay arguments, and clientCallBack runs them
     * later. brandUpHideControl runs after setUserIcon, so in brand-up mode the brand-up avatar
     * takes over from the normal one.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        showGPTPage();

        // The privacy-statement checks, platform and extension, are both queued with delay
        // argument 100.
        this.getView().addClientCallBack("privacystmtSearch", 100);


        this.getView().addClientCallBack("showExtPsmtForm", 100);

        this.executeYZJPortalLogic();

        // The org switch from the login org number uses the longer delay argument 1000.
        this.getView().addClientCallBack("switchOrgByLoginOrgNumber", 1000);

        // Only the old portal embeds the tenant_myapp list here.
        if (!this.isNewPortal()) {
            showBizAppPage();
        }
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        setSlideBill(proxy);

        // Pinned apps open here only on the main page, and in the new portal only when tile menu
        // mode is off. In the other cases clientCallBack can still open them when an openFixedApp
        // callback arrives.
        if (CardUtils.isMainPage(this.getView()) && (!MenuModeFactory.tileMenuModeEnable() || !this.isNewPortal())) {
            openFixedApp();
        }

        // The old portal checks first login or the new-portal tip. The new portal queues its guide
        // at delay argument 100 and the daily usage report at 5000.
        if (!this.isNewPortal()) {
            this.getView().addClientCallBack("firstLogin", 100);
        } else {
            this.getView().addClientCallBack("showNewPortalGuide", 100);
            this.getView().addClientCallBack("newPortalDataCollectOneDay", 5000);
        }
        // Web xiao K and NLP search are queued only when the switch is exactly Boolean.TRUE; null
        // counts as off.
        Boolean choose = SystemParamConfigUtils.getGPTHomeSwitch();
        //当参数开启显示飞元首页时加载小K和nlp搜索
        if (Boolean.TRUE.equals(choose)) {

            this.getView().addClientCallBack("showWebXiaoK", 100);
            this.getView().addClientCallBack("nlpSearch", 100);
        }


        // The avatar is set synchronously, while the personalInfo callback with delay argument
        // 3000 later refreshes the badge count through showUserInfo.
        setUserIcon();
        this.getView().addClientCallBack("personalInfo", 3000);
        //查看是否有推送消息
        messagePushByRefreshNewDate();

        // The user id is read inside the lambda, when the pool task runs. This catch logs only
        // exceptions thrown by executeOnce itself.
        try {
            ThreadPools.executeOnce("MainPageAbstract--showLoginIpTipForm", () -> this.showLoginIpTipForm(RequestContext.get().getCurrUserId()));
        } catch (Exception e1) {
            logger.info("showLoginIpTipForm", e1);
        }

        // 有些控件需要隐藏
        brandUpHideControl();

        setTooltips();
    }


    /**
     * On the main page, a non-blank appNumber URL param known to BrandUpEnum opens that brand's
     * app set; any other value, or none, reopens the user's own pinned apps.
     */
    private void openFixedApp() {
        if (CardUtils.isMainPage(this.getView())) {
            String redirectAppNumberInUrl = (String) this.getView().getFormShowParameter().getCustomParam("appNumber");
            if (StringUtils.isNotBlank(redirectAppNumberInUrl) && BrandUpEnum.getAppNumbers(redirectAppNumberInUrl) != null) {
                this.openUserBrandUpFixedApp(redirectAppNumberInUrl);
            } else {
                this.openUserFixedApp(RequestContext.get().getCurrUserId());
            }
        }
    }

    /**
     * Pushes localized title metadata onto the taskandmsg and contact controls, which the client
     * can show as their tooltips.
     */
    private void setTooltips() {
        Map<String, Object> msgMap = new HashMap<>();
        msgMap.put("title", ResManager.loadKDString("消息列表", "MainPageNewPlugin_0", "bos-portal-plugin"));
        this.getView().updateControlMetadata("taskandmsg", msgMap);
        Map<String, Object> contactMap = new HashMap<>();
        contactMap.put("title", ResManager.loadKDString("通讯录", "MainPageNewPlugin_1", "bos-portal-plugin"));
        this.getView().updateControlMetadata("contact", contactMap);
    }

    /**
     * Loads the current user's avatar path, with the true flag, into the control named by
     * getUsericon.
     */
    private void setUserIcon() {
        Image icon = (Image) this.getControl(getUsericon());
        String imgURL = ImageUtil.getCurrentUserAvatarPath(true);
        icon.setUrl(imgURL);
    }

    /**
     * Resolution order: first the public parameter mainpage_tab_key, when it names an existing
     * item of tabap; then gpt_home_page, when the GPT home switch is TRUE; then tabpageap, which
     * is also returned on any exception. Example: a parameter "abc" with no "abc" tab falls
     * through to the switch check.
     */
    public String getMainPageTabKey() {
        try {
            Object tabKey = SystemParamServiceHelper.getPublicParameter("mainpage_tab_key");
            Tab tab = (Tab) this.getView().getControl("tabap");
            if (tabKey != null && StringUtils.isNotBlank(tabKey.toString())
                    && tab != null && !CollectionUtils.isEmpty(tab.getItems())
                    && tab.getItems().stream().anyMatch(a -> a.getKey().equals(tabKey.toString()))) {
                return tabKey.toString();
            }

            // 当参数开启显示飞元首页时默认打开飞元首页，否则打开个人工作台
            Boolean choose = SystemParamConfigUtils.getGPTHomeSwitch();
            if (!Boolean.TRUE.equals(choose)) {
                return KEY_TABPAGEAP;
            }
            return KEY_GPT_HOME_PAGE;
        } catch (Exception e2) {
            logger.info("getMainPageTabKey", e2);
            return KEY_TABPAGEAP;
        }
    }

    /**
     * 首次登录，返回了页面的键值对，前端页面做处理。显示智能助手。
     */
    private void firstLoginTip() {
        // The new-portal tip takes priority. Only when that tip is not shown is the first-login
        // flag checked; a first login gets the six-step homepage guide as a showGuide client
        // action.
        boolean isFirstOpenNewPortal = this.isSupportAndFirstOpenNewPortal();
        if (isFirstOpenNewPortal) {
            this.showNewPortalTip();
        } else {
            long userId = RequestContext.get().getCurrUserId();
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            Boolean isFirstLogin = UserServiceHelper.isFirstLogin(userId);
            if (isFirstLogin) {
                // The flag is cleared before the guide action is queued, so any later firstLogin
                // callback for this user finds it false.
                UserServiceHelper.updateFirstLoginFlag(userId);
                Map<String, Object> guideItems = MainPageAbstract.getHomepageGuideData(this.getView());
                //发事件
                proxy.addAction("showGuide", guideItems);
            }
        }
    }


    /**
     * Acts only in brand-up mode on the old portal. It hides the portal tabs and header icons,
     * hides searchap through metadata, gives the logo a 20px right margin in its s.m.r style, and
     * swaps the usericon avatar for the brand-up one.
     */
    private void brandUpHideControl() {
        if (this.isBrandUp() && !this.isNewPortal()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_YZJPORTAL});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_TABPAGEAP});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_APPBETA});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_TABPAGEMESSAGE});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_NLP_SEARCHING_CTRL});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_AIS_WEB_XIAO_K});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_MANAGE_CENTER});
            this.getView().setVisible(Boolean.FALSE, new String[]{CONTACT});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_APPLICATION_MARKET_ICON});
            this.getView().setVisible(Boolean.FALSE, new String[]{APPLICATION_MARKET});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_MENULISTPANEL});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_GPT_HOME_PAGE});
            // searchap is hidden by setting its vi metadata property to false rather than by
            // setVisible.
            Map<String, Object> prop = new HashMap<>(1);
            prop.put("vi", Boolean.FALSE);
            this.getView().updateControlMetadata(KEY_SEARCHAP, prop);

            JSONObject style = new JSONObject();
            // 隐藏右侧按钮以后，LOGO右侧留出间距
            JSONObject margin = new JSONObject();
            margin.put("r", "20px");
            style.put("m", margin);
            Map<String, Object> propMargin = new HashMap<>(1);
            propMargin.put("s", style);
            this.getView().updateControlMetadata(KEY_LOGO, propMargin);


            this.getView().setVisible(Boolean.FALSE, new String[]{"usericon"});
            this.getView().setVisible(Boolean.TRUE, new String[]{USERICONBRANDUP});
            Image icon = (Image) this.getControl(USERICONBRANDUP);
            String imgURL = ImageUtil.getCurrentUserAvatarPath(true);
            icon.setUrl(imgURL);
        }
    }

    /**
     * 客户端登录地址变更提示
     */
    private void showLoginIpTipForm(Long userId) {
        // The key is login_ip_tip- followed by account id and user id run together; account "a1"
        // and user 42 give "login_ip_tip-a142". A non-blank entry sends one info notification
        // whose detail button LoginIpMessagePlugin handles.
        StringBuilder loginCacheKey = new StringBuilder(RequestContext.get().getAccountId()).append(userId);
        String tipFlag = loginCache.get(this.conbineKey("login_ip_tip", loginCacheKey.toString()));
        if (StringUtils.isNotBlank(tipFlag)) {
            NotificationBody notificationBody = new NotificationBody();
            notificationBody.setAppId("bos");
            notificationBody.setTitle(ResManager.loadKDString("登录提示", "MainPagePlugin_50", "bos-portal-plugin"));
            notificationBody.setNotificationId("1");
            notificationBody.setContent(
                    ResManager.loadKDString("客户端登录地址发生改变，为了保障登录安全，请确保本人操作。",
                            "MainPagePlugin_51", "bos-portal-plugin"));

            notificationBody.setIconType(IconType.Info.toString());
            NotificationBody.ButtonInfo detailButton = new NotificationBody.ButtonInfo();
            detailButton.setKey("detail");
            detailButton.setText(ResManager.loadKDString("查询我的登录历史", "MainPagePlugin_52", "bos-portal-plugin"));
            notificationBody.addButtonInfo(detailButton);
            notificationBody.setClickClassName("kd.bos.portal.plugin.LoginIpMessagePlugin");

            NotificationFormInfo notificationFormInfo = new NotificationFormInfo();
            notificationFormInfo.setNotification(notificationBody);
            NotificationServiceHelper.sendNotification(Collections.singletonList(userId.toString()), notificationFormInfo);
        }
        // The entry is removed whether or not it held a value, so each flag produces at most one
        // tip.
        loginCache.remove(this.conbineKey("login_ip_tip", loginCacheKey.toString()));
    }


    /**
     * 打开用户固定的应用
     */
    private void openUserFixedApp(Long userId) {
        // Walks the user's pinned rows once, in sortcode order. A row is queued for deletion when
        // its app repeats an earlier row, is a brand-up app, lies outside a non-empty permitted
        // set, is a YZJ manage or contact app without the YZJ portal, or has no metadata
        // (KDException). Any other exception skips the row but keeps it.
        QFilter filter = new QFilter("user", "=", userId);
        DynamicObject[] userFixedApps = BusinessDataServiceHelper.load("bos_portal_userfixedapp", "bizapp", new QFilter[]{filter}, "sortcode asc");
        if (userFixedApps == null || userFixedApps.length == 0) {
            return;
        }
        List<Map<String, Object>> resultMaps = new ArrayList<>();
        String mainpageId = this.getView().getPageId();
        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(this.getView());
        Set<String> hasPerAppNumbers = portalUtil.getUserHasPerAppNumbers();
        Map<String, Object> schemeAppNumAndNameMap = portalUtil.getSchemeAppNumAndNameMap();
        List<String> unlockApps = new ArrayList<>();
        List<String> fixApps = new ArrayList<>();
        //去重
        for (DynamicObject userFixedApp : userFixedApps) {
            String appNum = userFixedApp.getString("bizapp");
            if (fixApps.contains(appNum)) {
                unlockApps.add(appNum);
                continue;
            }
            fixApps.add(appNum);
            if (BrandUpEnum.getAllAppNumbers() != null && BrandUpEnum.getAllAppNumbers().contains(appNum)) {
                unlockApps.add(appNum);
                continue;
            }
            // A null or empty permitted set turns this filter off, so every app passes it.
            if (hasPerAppNumbers != null && hasPerAppNumbers.size() > 0 && !hasPerAppNumbers.contains(appNum)) {
                unlockApps.add(appNum);
                continue;
            }
            // 管理中心和通讯录对应云之家应用，未启用云之家门户时取消固定
            if (YZJMCAPPID.equals(appNum) || YZJCONTACTAPPID.equals(appNum)) {
                boolean startPortal = YZJSpecialEditionUtils.isStartPortal();
                if (!startPortal) {
                    unlockApps.add(appNum);
                    continue;
                }
                this.openYzjPortal(appNum, this.getView());
            } else {
                try {
                    Map<String, Object> formShowCustomMap = new HashMap<>();
                    formShowCustomMap.put("view", this.getView());
                    AppInfo app = AppMetadataCache.getAppInfo(appNum);

                    // The name comes from the scheme map: the value is re-serialized and parsed as
                    // a LocaleString. Parse failures are discarded, and the app metadata name is
                    // used when the result is blank.
                    String appName = "";
                    Object name = schemeAppNumAndNameMap.get(appNum);
                    if (name != null) {
                        String localName = JSONArray.toJSONString(name);
                        try {
                            LocaleString localeString = SerializationUtils.fromJsonString(localName, LocaleString.class);
                            appName = localeString.getLocaleValue();
                        } catch (Exception e) {
                            // ignore this, to handle response data error
                            // 基线带有本地化的appName返回，不处理兼容性，故异常处理即可
                            DisCardUtil.discard();
                        }
                    }
                    if (StringUtils.isBlank(appName)) {
                        appName = app.getName().getLocaleValue();
                    }
                    formShowCustomMap.put("appname", appName);
                    formShowCustomMap.put("appmainnumber", app.getHomeNum());
                    formShowCustomMap.put("noSwitchFocus", "true");
                    formShowCustomMap.put("openUserFixedApp", "true");
                    this.getView().getFormShowParameter().setCustomParam("showMessage", "false");
                    OpenPageUtils.openApp(appNum, null, formShowCustomMap, this.getView(), appName);
                } catch (KDException e) {
                    logger.info("MainPagePlugin----openUserFixedApp----AppMetadata is null", e);
                    unlockApps.add(appNum);
                    continue;
                } catch (Exception etc) {
                    logger.info("openUserFixedApp error", etc);
                    continue;
                }
            }
            // Only rows that reach this point are reported back. Their page id is the app number
            // followed by the main page id, the same form tabSelected strips to recover the app.
            if (StringUtils.isNotBlank(appNum)) {
                Map<String, Object> map = new HashMap<>();
                map.put("fixed", true);
                String appPageId = appNum + mainpageId;
                map.put("pageId", appPageId);
                map.put("success", true);
                resultMaps.add(map);
            }
        }
        // The delete filters on user and bizapp in the list, so it removes every row this user has
        // for each listed app number.
        if (!CollectionUtils.isEmpty(unlockApps)) {
            DeleteServiceHelper.delete(BOS_PORTAL_USERFIXEDAPP, new QFilter[]{new QFilter("user", "=", userId), new QFilter("bizapp", "in", unlockApps)});
        }
        // Handed to homepagetabap even when resultMaps is empty, as long as at least one row was
        // loaded.
        Tab homepageTab = (Tab) this.getView().getControl("homepagetabap");
        homepageTab.setHomePageTabFixed(resultMaps);
    }

    /**
     * 品牌定制模式多产品跳转
     */
    private void openUserBrandUpFixedApp(String appNum) {
        // Opens each app of the brand set that the user has permission for. No permitted apps at
        // all, or none from the set, shows a no-permission message naming appNum and opens
        // nothing. Unlike openUserFixedApp, nothing is deleted, and result maps carry no success
        // flag.
        List<String> appNums = BrandUpEnum.getAppNumbers(appNum);
        if (StringUtils.isBlank(appNum) || appNums == null) {
            return;
        }

        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger, this.getView());
        Set<String> resultApps = portalUtil.getUserHasPerAppNumbers();
        if (resultApps == null || resultApps.isEmpty()) {
            this.getView().showMessage(String.format(ResManager.loadKDString("无%1$s的应用权限。", "OpenPageUtils_2", "bos-portal-plugin"), appNum));
            return;
        }
        // Removes, through the list's iterator, each entry of the list getAppNumbers returned that
        // is not among the permitted apps.
        Iterator<String> iterator = appNums.iterator();
        while (iterator.hasNext()) {
            String item = iterator.next();
            boolean isExist = resultApps.stream().anyMatch(a -> a.equals(item));
            if (!isExist) {
                iterator.remove();
            }
        }

        if (CollectionUtils.isEmpty(appNums)) {
            this.getView().showMessage(String.format(ResManager.loadKDString("无%1$s的应用权限。", "OpenPageUtils_2", "bos-portal-plugin"), appNum));
            return;
        }
        List<Map<String, Object>> resultMaps = new ArrayList<>();
        String mainpageId = this.getView().getPageId();
        for (String appNumItem : appNums) {
            try {
                Map<String, Object> formShowCustomMap = new HashMap<>();
                formShowCustomMap.put("view", this.getView());
                AppInfo app = AppMetadataCache.getAppInfo(appNumItem);
                formShowCustomMap.put("appname", app.getName().getLocaleValue());
                formShowCustomMap.put("appmainnumber", app.getHomeNum());
                formShowCustomMap.put("noSwitchFocus", "true");
                OpenPageUtils.openApp(appNumItem, null, formShowCustomMap, this.getView());
            } catch (Exception e) {
                logger.info("MainPagePlugin----openUserFixedApp----AppMetadata is null", e);
                continue;
            }
            // appNum is the brand parameter, already checked non-blank above, so each app that
            // opens adds a result map.
            if (StringUtils.isNotBlank(appNum)) {
                Map<String, Object> map = new HashMap<>();
                map.put("fixed", true);
                String appPageId = appNumItem + mainpageId;
                map.put("pageId", appPageId);
                resultMaps.add(map);
            }
        }
        Tab homepageTab = (Tab) this.getView().getControl("homepagetabap");
        homepageTab.setHomePageTabFixed(resultMaps);
    }

    /**
     * 新版本切换组织默认按照用户设置的默认组织为准
     */
    private void switchOrgByLoginOrgNumber() {
        // With no login org number, switchPermissionOrg refreshes the permitted-org cache.
        // Otherwise the session login org is cleared first, so the number is applied only once.
        String loginOrgNumber = RequestContext.get().getLoginOrg();

        if (StringUtils.isBlank(loginOrgNumber)) {
            // 当前正常操作
            this.switchPermissionOrg();
            return;
        }
        // 清除LoginOrg
        SessionManager.editLoginOrgSession("");

        // Only an enabled bos_org with exactly this number qualifies; a missing one shows a tip
        // notification naming the number.
        QFilter numberFilter = new QFilter("number", "=", loginOrgNumber);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] qFilters = {numberFilter, enableFilter};
        DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,name", qFilters);
        if (orgObj == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前组织设置失败，“%1$s”组织不存在。", "MainPagePlugin_22", "bos-portal-plugin"), loginOrgNumber));
            return;
        }
        long orgId = orgObj.getLong("id");
        String orgName = orgObj.getString("name");
        HasPermOrgResult hasPermOrgResult = this.getUserPermissionOrg();
        // The org becomes the user's default when the user has all-org permission or the org's id
        // is among the permitted orgs; otherwise a tip names the org.
        if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(orgId)) {
            logger.debug(String.format("成功切换当前组织为：[%s] %s", orgId, orgName));
            UserServiceHelper.switchUserDefaultOrg(orgId);
            return;
        }
        this.getView().showTipNotification(String.format(ResManager.loadKDString("当前组织设置失败：“%1$s]”无组织权限。", "MainPagePlugin_23", "bos-portal-plugin"), orgName));
    }


    /**
     * 切换权限组织
     */
    private void switchPermissionOrg() {
        // 设置用户组织权限缓存
        String strCurUserId = RequestContext.get().getUserId();
        // A non-null org id from processChangeLoginOrg ends the method. Only a null result resets
        // the cached login org to the request's current org id.
        Long newOrgId = UserHasPermOrgCache.processChangeLoginOrg(strCurUserId, null);
        if (newOrgId != null) {
            return;
        }
        // 当用户权限组织改变时，组织的lon值要更新
        long orgId = RequestContext.get().getOrgId();
        UserHasPermOrgCache.resetHasPermLoginOrg(Long.parseLong(strCurUserId), orgId);
    }

    /**
     * Both branches return the permission service result for the current user unchanged.
     */
    private HasPermOrgResult getUserPermissionOrg() {
        long lUserId = RequestContext.get().getCurrUserId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(lUserId);
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return hasPermOrgResult;
        }
        return hasPermOrgResult;
    }

    /**
     * 消息处理
     */
    private void showUserInfo() {
        // The user id is wrapped in a one-element list because updateBadgeCount takes a list.
        Long userId = RequestContext.get().getCurrUserId();
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        // 异步执行
        ThreadPools.executeOnce("MainPagePlugin-updateBadgeCount", () -> MessageCenterServiceHelper.updateBadgeCount(userIds));
    }


    /**
     * @param evt void
     * @Description 按钮点击处理
     */
    @Override
    public void click(EventObject evt) {
        // Routes clicks by control key. Slide-bill actions carry only a formId, and the map o is
        // reused as their payload. homepagetabap clicks carry pin and unpin params. Logo and
        // menulistpanel share one branch: in the new portal it activates the home tab, and in
        // brand-up mode it opens index.html. Manage-center and contact open their YZJ tabs.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> o = new HashMap<String, Object>(1);
        switch (key) {
            case "taskandmsg":
                o.put("formId", "bos_portal_taskandmsg");
                proxy.addAction("showSlideBill", o);
                break;
            case USERICONBRANDUP:
                showPersonInformationFrom();
                break;
            case "homepagetabap":
                this.userFixedApp(evt);
                break;
            case APPLICATION_MARKET:
            case KEY_APPLICATION_MARKET_ICON:
                proxy.addAction("openUrl", "https://appmarket.example/");
                break;
            case KEY_MENULISTPANEL:
            case KEY_LOGO:
                if (this.isNewPortal()) {
                    this.clickLogo();//这里只点击logo，不向下打开个人中心
                    break;
                }

                // 品牌定制版本，朝这个特殊页面打开
                if (this.isBrandUp()) {
                    this.getView().openUrl("index.html");
                }

                break;
            case KEY_MYMARKSAPP:
                o.put("formId", "bos_portal_myapp_new");
                proxy.addAction("showSlideBill", o);
                break;
            case "menulisticon":
                o.put("formId", "portal_usermarkedmenulist");
                proxy.addAction("showSlideBill", o);
                // After the slide bill action is queued, the menu list icon switches to the
                // VECTOR_ICON_SHANGLA font class.
                Vector vector = this.getControl("menulisticon");
                vector.setFontClass(VECTOR_ICON_SHANGLA);
                break;
            case KEY_MANAGE_CENTER:
                this.openYzjPortal(YZJMCAPPID, this.getView());
                break;
            case KEY_CONTACT:
                this.openYzjPortal(CONTACT, this.getView());
                break;
            default:
                break;
        }

    }


    /**
     * Activates HomePageParameter's home page id in tabap only when tabap has an item with that
     * key; otherwise nothing changes.
     */
    private void clickLogo() {
        String pageIdToActive = HomePageParameter.getHomePageId();
        Tab tab = (Tab) this.getView().getControl("tabap");
        if (tab != null && !CollectionUtils.isEmpty(tab.getItems())
                && tab.getItems().stream().anyMatch(a -> a.getKey().equals(pageIdToActive))) {
            tab.activeTab(pageIdToActive);
        }
    }

    /**
     * 个人信息表单显示
     */
    private void showPersonInformationFrom() {
        // Opens bos_personalsettings as a modal with the current org name and id when getOrgInfo
        // finds them. The personInfo close callback brings back the new avatar for
        // updateUserImage.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_personalsettings");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map orgInfo = getOrgInfo();

        if (orgInfo != null && orgInfo.size() > 0) {
            parameter.setCustomParam("orgName", orgInfo.get("orgName"));
            parameter.setCustomParam("org", orgInfo.get("org"));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "personInfo");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 获取组织信息
     *
     * @return
     */
    private Map<String, Object> getOrgInfo() {
        // Page-cached orgName and org are returned when both are present. Otherwise it tries the
        // org from processChangeLoginOrg, then the one from resetHasPermLoginOrg or the request's
        // login org; each org it finds overwrites the result and the page cache. Example: a
        // changed-login org 100, then a null reset with request org 200, ends with org "200".
        Map<String, Object> result = new HashMap<>();
        if (StringUtils.isNotBlank(this.getPageCache().get("orgName")) && StringUtils.isNotBlank(this.getPageCache().get("org"))) {
            result.put("orgName", this.getPageCache().get("orgName"));
            result.put("org", this.getPageCache().get("org"));
            return result;
        }
        Long userId = RequestContext.get().getCurrUserId();
        Long newOrgId = UserHasPermOrgCache.processChangeLoginOrg(String.valueOf(userId), null);
        if (newOrgId != null && !newOrgId.equals(0L)) {
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(newOrgId, "bos_org", "name");
            if (orgObj != null) {
                result.put("orgName", orgObj.getLocaleString("name").getLocaleValue());
                result.put("org", orgObj.getPkValue().toString());
                this.getPageCache().put("orgName", orgObj.getLocaleString("name").getLocaleValue());
                this.getPageCache().put("org", orgObj.getPkValue().toString());
            }
        }
        long curLoginOrgId = RequestContext.get().getOrgId();
        newOrgId = UserHasPermOrgCache.resetHasPermLoginOrg(userId, curLoginOrgId);
        // Zero means no org, so a zero request org never replaces a null reset result.
        if (newOrgId == null && curLoginOrgId != 0L) {
            // 如果最近没有访问日志记录，就启用登录的组织ID
            newOrgId = curLoginOrgId;
        }
        if (newOrgId != null && !newOrgId.equals(0L)) {
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(newOrgId, "bos_org", "name");
            if (orgObj != null) {
                result.put("orgName", orgObj.getLocaleString("name").getLocaleValue());
                result.put("org", orgObj.getPkValue().toString());
                this.getPageCache().put("orgName", orgObj.getLocaleString("name").getLocaleValue());
                this.getPageCache().put("org", orgObj.getPkValue().toString());
            }
        }
        return result;
    }


    /**
     * 判断是否是品牌定制版本
     *
     * @return
     */
    private boolean isBrandUp() {
        // Brand-up mode means the page's appNumber custom param names an entry BrandUpEnum knows;
        // openFixedApp chooses the brand path by the same test.
        String appNumber = (String) this.getView().getFormShowParameter().getCustomParam("appNumber");
        return StringUtils.isNotBlank(appNumber) && BrandUpEnum.getAppNumbers(appNumber) != null;
    }


    /**
     * 打开yzj Portal页签
     *
     * @param
     */
    private void openYzjPortal(String yzjAppid, IFormView view) {
        // An empty title is passed; manage and contact ids get their fixed captions further on.
        this.openYzjPortal(yzjAppid, "", view);
    }

    /**
     * 打开yzj Portal页签
     */
    private void openYzjPortal(String yzjAppid, String showTitle, IFormView view) {

        // The tab page id is YzjAppId_ + app id + main page id. A tab that is already open is
        // activated and its actions are sent instead of opening a second copy.
        String pageId = YZJ_APP_ID_ + yzjAppid + view.getPageId();
        IFormView childView = view.getViewNoPlugin(pageId);
        if (childView != null) {
            childView.activate();
            view.sendFormAction(childView);// 让主页面知道子页面刷新了
            return;
        }

        IPageCache homepagePageCache = (IPageCache) view.getService(IPageCache.class);
        String homepage_tabap_count = homepagePageCache.get("homepage_tabap_count");
        // A count missing from the home page cache counts as 3, and 13 or more blocks opening.
        // Example: at 12 one more tab opens and the count becomes 13, after which further tabs are
        // refused.
        int count = homepage_tabap_count == null ? 3 : Integer.parseInt(homepage_tabap_count);
        if (count >= 13) {
            view.showMessage(ResManager.loadKDString("最多只能同时打开10个应用。",
                    "OpenPageUtils_3", "bos-portal-plugin"));
            view.sendFormAction(view);
            return;
        }

        String yzjUrl = "";
        try {
            // A failed URL lookup is logged, and the tab still opens with an empty yzjurl param.
            yzjUrl = BaseYZJPlugin.getYzjUrlByUrlParams(yzjAppid);
        } catch (Exception e) {
            logger.info("MainPagePlugin--showYzjPortal--error", e);
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_yzjportal");
        // Manage and contact ids get fixed localized captions that replace any title passed in.
        if (YZJMCAPPID.equals(yzjAppid)) {
            showTitle = ResManager.loadKDString("管理中心", "MainPagePlugin_39", "bos-portal-plugin");
        } else if (CONTACT.equals(yzjAppid)) {
            showTitle = ResManager.loadKDString("通讯录", "MainPagePlugin_40", "bos-portal-plugin");
        }
        fsp.setCaption(showTitle);
        fsp.getOpenStyle().setTargetKey("tabap");
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.setCustomParam("yzjurl", yzjUrl);
        // 使用默认图标
        fsp.setCustomParam("appImageUrl", DEFAULT_ICONURL);
        fsp.setPageId(pageId);
        fsp.setHasRight(true);

        view.showForm(fsp);

        // 查询，是否已经打开，如果此时没有，说明，点击过快。
        childView = view.getViewNoPlugin(pageId);
        // The counter grows only when the new view can be found right after showForm.
        if (childView != null) {
            homepagePageCache.put("homepage_tabap_count", ++count + "");
        }
    }

    /**
     * 用户 主页tab页，固定应用和取消固定 添加用户的固定置顶应用到数据库，应用统一管理
     */
    private void userFixedApp(EventObject evt) {
        // 品牌定制版本目前不支持
        if (!this.isNewPortal() && this.isBrandUp()) {
            return;
        }
        // Only ClickEvents with a non-empty param map are handled. A single pageId becomes an app
        // number by cutting at "root" ("finroot1a" gives "fin") and is echoed back with a success
        // flag through setHomePageTabFixed. A pageIds list goes through the same conversion and is
        // answered through the client's setTabOrder method.
        if (!(evt instanceof ClickEvent)) {
            return;
        }
        ClickEvent clickEvent = (ClickEvent) evt;
        Map<String, Object> paramsMap = clickEvent.getParamsMap();
        if (paramsMap == null || paramsMap.isEmpty()) {
            return;
        }
        Tab homepageTab = this.getControl("homepagetabap");
        List<Map<String, Object>> resultMaps = new ArrayList<>();
        // The params must contain fixed, because the value is cast and unboxed directly.
        boolean fixed = (Boolean) paramsMap.get("fixed");

        Object pageIdObj = paramsMap.get("pageId");
        Object pageIds = paramsMap.get("pageIds");
        if (pageIdObj != null) {
            String pageId = pageIdObj.toString();
            String appId = null;
            if (StringUtils.isNotBlank(pageId) && pageId.contains("root")) {
                appId = pageId.substring(0, pageId.indexOf("root"));
            }
            List<String> appNumList = new ArrayList<>();
            appNumList.add(appId);
            boolean isSuccess = this.doUserFixedAppBatch(fixed, appNumList);
            paramsMap.put("success", isSuccess);
            resultMaps.add(paramsMap);
            homepageTab.setHomePageTabFixed(resultMaps);
        } else {
            if (pageIds != null) {
                List<String> pageIdList = (List<String>) pageIds;
                List<String> appNumList = new ArrayList<>();
                pageIdList.forEach(pageId -> {
                    try {
                        // An id without "root" makes substring throw, since indexOf returns -1;
                        // the catch logs the error and skips that id.
                        String appId = pageId.substring(0, pageId.indexOf("root"));
                        appNumList.add(appId);
                    } catch (Exception e) {
                        logger.info("substring appId", e);
                    }
                });
                if (appNumList.isEmpty()) {
                    return;
                }
                boolean isSuccess = this.doUserFixedAppBatch(fixed, appNumList);
                paramsMap.put("success", isSuccess);
                resultMaps.add(paramsMap);
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.invokeControlMethod("homepagetabap", "setTabOrder", new Object[]{resultMaps});
            }
        }
    }


    /**
     * Unpinning deletes the user's rows for the listed apps and reports success. Pinning rejects
     * brand-up apps, keeps the other pinned apps in their old order and appends the requested
     * ones, and each app's index becomes its sortcode. Example: pinned [a, b, c] plus a request
     * for [b] gives [a, c, b] with sortcodes 0, 1, 2.
     */
    private boolean doUserFixedAppBatch(boolean fixed, List<String> appNumList) {
        long userId = RequestContext.get().getCurrUserId();
        if (fixed) {
            //过滤掉品牌定制版本的appNum
            if (!this.checkAppCanFixed(appNumList)) {
                this.getView().showTipNotification(ResManager.loadKDString("该应用不支持固定。", "MainPagePlugin_54", "bos-portal-plugin"));
                return false;
            }
            // 先读出来，再判断有没有，没有再操作
            QFilter filter = new QFilter("user", "=", userId);
            DynamicObject[] userFixedApps = BusinessDataServiceHelper.load(BOS_PORTAL_USERFIXEDAPP, "id, user, bizapp, sortcode", new QFilter[]{filter}, "sortcode asc");
            List<String> oldAppNums = new ArrayList<>(10);
            for (DynamicObject userFixedApp : userFixedApps) {
                String appNum = userFixedApp.getString("bizapp");
                if (appNumList.contains(appNum)) {
                    continue;
                }
                oldAppNums.add(appNum);
            }
            oldAppNums.addAll(appNumList);

            // Maps each app number to its new index; a number listed twice keeps its later index.
            Map<String, Integer> appNumMap = new HashMap<>(16);
            for (int i = 0; i < oldAppNums.size(); i++) {
                appNumMap.put(oldAppNums.get(i), i);
            }

            // The limit is checked on the merged list, so re-pinning an app that is already pinned
            // does not count twice; 11 or more rejects the whole request.
            if (oldAppNums.size() > 10) {
                this.getView().showMessage(ResManager.loadKDString("最多固定10个应用。", "MainPagePlugin_53", "bos-portal-plugin"));
                return false;
            }

            // 保存到数据库
            try (TXHandle h = TX.required()) {
                try {
                    for (DynamicObject userFixedApp : userFixedApps) {
                        String appNum = userFixedApp.getString("bizapp");
                        Integer i = appNumMap.remove(appNum);
                        userFixedApp.set("sortcode", i);
                    }
                    SaveServiceHelper.save(userFixedApps);
                    // 如果为空，处理没有固定应用的情况。
                    if (!appNumMap.isEmpty()) {
                        List<DynamicObject> fixedApps = new ArrayList<>();
                        appNumMap.forEach((appNum, sort) -> {
                            DynamicObject userFixedApp = BusinessDataServiceHelper.newDynamicObject(BOS_PORTAL_USERFIXEDAPP);
                            userFixedApp.set("user", userId);
                            userFixedApp.set("bizapp", appNum);
                            userFixedApp.set("sortcode", sort);
                            fixedApps.add(userFixedApp);
                        });
                        SaveServiceHelper.save(fixedApps.toArray(new DynamicObject[0]));
                    }
                } catch (Exception e) {
                    logger.info("锁定应用失败！", e);
                    h.markRollback();
                    return false;
                }
            }
        } else {
            DeleteServiceHelper.delete(BOS_PORTAL_USERFIXEDAPP, new QFilter[]{new QFilter("user", "=", userId), new QFilter("bizapp", "in", appNumList)});
        }
        return true;
    }

    /**
     * 批量固定时，避免包含品牌定制版本的appNum
     *
     * @param appNumList
     * @return
     */
    private boolean checkAppCanFixed(List<String> appNumList) {
        // A null brand list allows every app. Otherwise a brand-up number fails at once, and a
        // number starting with YzjAppId_ fails when its metadata is missing or the lookup throws.
        // Other numbers pass without a metadata check.
        List<String> brandUpNum = BrandUpEnum.getAllAppNumbers(false);
        if (brandUpNum == null) {
            return true;
        }

        for (String appNum : appNumList) {
            if (brandUpNum.contains(appNum)) {
                return false;
            }
            try {
                if (!appNum.startsWith(YZJ_APP_ID_)) {
                    continue;
                }
                AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
                if (appInfo != null) {
                    continue;
                }
                return false;
            } catch (Exception e) {
                logger.info("getAppInfo error, appNum:" + appNum, e);
                return false;
            }
        }
        return true;
    }

    /**
     * Timer ticks only forward to excuteAICommand.
     */
    public void TimerElapsed(TimerElapsedArgs e) {
        excuteAICommand();
    }

    /**
     * Empty in this class. afterBindData and TimerElapsed both call it, so a subclass override
     * runs after each data bind and each timer tick.
     */
    public void excuteAICommand() {

    }

    /**
     * 工具栏中菜单的渲染
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // An app hit opens the app by its id and, in the new portal, records it as the current
        // app. A form hit checks the app, the menu, the app home number and the menu form id, with
        // a tip for whichever is missing. It then opens the menu and adds the pick to the search
        // history. Float-menu keys are compared ignoring case.
        if (evt.getSource() instanceof Search) {
            Map<String, Object> searchMap = evt.getParamsMap();
            if (searchMap != null) {
                Object typeObj = searchMap.get("type");
                if ("app".equals(typeObj)) {
                    OpenPageUtils.openApp((String) searchMap.get("id"), null, null, this.getView());
                    if (this.isNewPortal()) {
                        Object appNum = searchMap.get("id");
                        if (appNum != null) {
                            AppInfo app = AppMetadataCache.getAppInfo(appNum.toString());
                            if (app == null) {
                                this.getView().showTipNotification(ResManager.loadKDString("没有对应的应用", "MainPagePlugin_24", "bos-portal-plugin"));
                                return;
                            }
                            MyCurrentAppUtil.putMyCurrentAppCache(app.getId());
                        }
                    }
                }
                // Only form hits are written to the search history.
                if ("form".equals(typeObj)) {
                    // 用subid作为appNumber
                    String appId = (String) searchMap.get("subId");
                    String menuItemId = (String) searchMap.get("id");
                    AppInfo app = AppMetadataCache.getAppInfo(appId);
                    if (app == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("没有对应的应用", "MainPagePlugin_24", "bos-portal-plugin"));
                        return;
                    }
                    AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuItemId);
                    if (menu == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("没有对应的菜单", "MainPagePlugin_25", "bos-portal-plugin"));
                        return;
                    }
                    String appHomeNum = app.getHomeNum();
                    String menuFormId = menu.getFormId();
                    if (StringUtils.isBlank(appHomeNum) || StringUtils.isBlank(menuFormId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("没有对应的表单页面", "MainPagePlugin_26", "bos-portal-plugin"));
                        return;
                    }
                    String appName = app.getName().getLocaleValue();
                    //实体编号
                    Map<String, Object> map = new HashMap<>();
                    map.put("view", this.getView());
                    map.put("appname", appName);
                    map.put("appmainnumber", appHomeNum);
                    map.put("formnumber", menuFormId);
                    map.put("parametertype", menu.getParamType());
                    map.put("parameter", menu.getParams());
                    map.put("menuname", menu.getName().getLocaleValue());

                    OpenPageUtils.openApp(app.getNumber(), menuItemId, map, this.getView());
                    if (this.isNewPortal()) {
                        MyCurrentAppUtil.putMyCurrentAppCache(app.getId());
                    }

                    searchHistoryCache(searchMap, RequestContext.get().getCurrUserId());
                }
            }
        }
        if ("mbChangeTeam".equalsIgnoreCase(evt.getItemKey())) {
            this.showSwitchTenant();
        }
        // 切换组织
        if ("mbChangeOrg".equalsIgnoreCase(evt.getItemKey())) {
            this.showSwitchOrg();
        }
        if ("mbexit".equalsIgnoreCase(evt.getItemKey())) {
            this.logOff();
        }
    }

    // 通过缓存实现搜索历史，目前只缓存单据
    private void searchHistoryCache(Map<String, Object> searchMap, long currUserId) {
        // Writes the merged list back for 30 days; getSearchHisData has already renewed the old
        // entry's expiry before this put.
        List<Map<String, Object>> mapStack = getSearchHisData(searchMap, currUserId);

        // 缓存 30天
        cacheService.put(PORTAL_SEARCH_HISTORY + currUserId, SerializationUtils.toJsonString(mapStack), 30, TimeUnit.DAYS);
    }

    /**
     * Earlier entries with the same id are dropped, and the click is stamped as yyyy-MM-dd
     * HH:mm:ss and added. The list is then sorted newest first by comparing those strings, which
     * works because the format runs from year down to second.
     */
    private List<Map<String, Object>> getSearchHisData(Map<String, Object> searchMap, long currUserId) {
        String cacheHistoryStr = cacheService.get(PORTAL_SEARCH_HISTORY + currUserId);
        if (StringUtils.isNotBlank(cacheHistoryStr)) {
            // 移除相同的
            List<Map<String, Object>> hisDataList = SerializationUtils.fromJsonString(cacheHistoryStr, List.class);
            Iterator<Map<String, Object>> iterator = hisDataList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> map = iterator.next();
                if (map.get("id") != null && map.get("id").equals(searchMap.get("id"))) {
                    iterator.remove();
                }
            }
            String date = DateUtils.getDate("yyyy-MM-dd HH:mm:ss");
            searchMap.put("clickTime", date);
            hisDataList.add(searchMap);
            List<Map<String, Object>> clickTimeSort = hisDataList.stream().sorted(Comparator.comparing(v -> v.get("clickTime"), (t1, t2) -> {
                String time1 = (String) t1;
                String time2 = (String) t2;
                return time2.compareTo(time1);
            })).collect(Collectors.toList());
            // Example: 20 cached entries plus one new click make 21, and the entry at index 20,
            // the oldest, is removed, leaving 20.
            if (clickTimeSort.size() > 20) {
                clickTimeSort.remove(20);
            }
            cacheService.expireAfter(PORTAL_SEARCH_HISTORY + currUserId, 30, TimeUnit.DAYS);
            return clickTimeSort;
        }
        // With nothing cached, a new list holding only the current click is returned.
        searchMap.put("clickTime", DateUtils.getDate("yyyy-MM-dd HH:mm:ss"));
        List<Map<String, Object>> newHisDataList = new LinkedList<>();
        newHisDataList.add(searchMap);
        return newHisDataList;
    }

    /**
     * 最近访问
     */
    private Object getSearchHistory() {
        // Returns an empty map when nothing is cached. Otherwise it returns the relocalized
        // history under childs with type "3", the code getComPlexSearchList treats as a history
        // request. A changeLang failure is logged and the list is returned as far as it was
        // processed.
        String cacheHistoryStr = cacheService.get(PORTAL_SEARCH_HISTORY + RequestContext.get().getCurrUserId());
        Map<String, Object> searchMap = new HashMap<>();
        if (StringUtils.isNotBlank(cacheHistoryStr)) {
            List<Map<String, Object>> hisDataList = SerializationUtils.fromJsonString(cacheHistoryStr, List.class);

            try {
                this.changeLang(hisDataList);
            } catch (Exception e) {
                logger.info("changeLang error", e);
            }
            searchMap.put("titles", new String[]{ResManager.loadKDString("最近访问", "MainPageNewPlugin_24", "bos-portal-plugin")});
            // 模拟提前获取到子节点
            searchMap.put("childs", hisDataList);
            searchMap.put("type", "3");
        }

        return searchMap;
    }

    /**
     * 改变语言,并更新多语言
     *
     * @param hisDataList
     */
    private void changeLang(List<Map<String, Object>> hisDataList) {
        // Relocalizes the history in place. The subId app numbers are resolved in one batch,
        // appId-to-id pairs are built, and all menus of those apps are fetched. Entries whose app
        // or menu list is missing are removed. The rest get a fresh subName, and also a fresh name
        // when their menu id matches; an unmatched menu keeps its old name.
        Set<String> collect = hisDataList.stream().filter(v -> v.get("subId") != null).map(v -> v.get("subId").toString()).collect(Collectors.toSet());
        Map<String, AppInfo> appNumInfo = PortalAppMetaDataUtils.getAppNumInfo(collect);

        Map<String, String> appNumAndId = new HashMap<>(appNumInfo.size());
        for (Map.Entry<String, AppInfo> infoEntry : appNumInfo.entrySet()) {
            // Keyed by getAppId because the loop below looks apps up by their subId, the app
            // number.
            appNumAndId.put(infoEntry.getValue().getAppId(), infoEntry.getValue().getId());
        }

        Map<String, List<AppMenuInfo>> menuByAppIds = PortalAppMetaDataUtils.getAppIdAndAllMenuByAppIds(collect, appNumAndId, true);

        Iterator<Map<String, Object>> iterator = hisDataList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> map = iterator.next();
            String subId = (String) map.get("subId");
            AppInfo appInfo = appNumInfo.get(subId);
            // 应用找不到的删除
            if (appInfo == null) {
                iterator.remove();
                continue;
            }
            map.put("subName", appInfo.getName().getLocaleValue());

            // 菜单找不到的删除
            String appId = appNumAndId.get(subId);
            List<AppMenuInfo> appMenuInfos = menuByAppIds.get(appId);
            if (appMenuInfos == null) {
                iterator.remove();
                continue;
            }
            Optional<AppMenuInfo> optionalAppMenuInfo = appMenuInfos.stream().filter(v -> map.get("id").equals(v.getId())).findFirst();
            if (optionalAppMenuInfo.isPresent()) {
                AppMenuInfo appMenuInfo = optionalAppMenuInfo.get();
                map.put("name", appMenuInfo.getName().getLocaleValue());
            }
        }
    }

    /**
     * Sends an openUrl action for auth/logout.do with openStyle "0", adding the request language
     * when there is one, e.g. auth/logout.do?language=zh_CN.
     */
    public void logOff() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<>();
        String logoutUrl = "auth/logout.do";
        if (RequestContext.get() != null && RequestContext.get().getLang() != null) {
            logoutUrl += "?language=" + RequestContext.get().getLang().name();
        }
        mpURL.put("url", logoutUrl);
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);
    }

    /**
     * A blank redirect falls back to the plain logout. Otherwise the redirect value is appended as
     * given, without the language parameter.
     */
    public void logOff(String redirect) {
        if (StringUtils.isBlank(redirect)) {
            logOff();
            return;
        }
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<>();
        mpURL.put("url", "auth/logout.do?" + "redirect=" + redirect);
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);
    }

    /**
     * form关闭回调事件
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Acts only on personInfo closes that return a Map; null or non-map return data is
        // ignored.
        String key = evt.getActionId();
        Object returnData = evt.getReturnData();
        // 返回值null时，防止出现空指针异常。
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> map = (Map) returnData;
            // 返回新头像
            if ("personInfo".equals(key)) {
                //组织和头像要区分开
                this.updateUserImage(map);
            }

        }
    }


    /**
     * 更新用户图片
     *
     * @param map
     */
    private void updateUserImage(Map<String, Object> map) {
        // A missing userImage falls back to the stored avatar path, and a given one is turned into
        // a full image URL. Only the brand-up avatar control is updated and pushed to the client.
        Object userImage = map.get("userImage");
        String image;
        if (userImage == null) {
            image = ImageUtil.getCurrentUserAvatarPath(true);
        } else {
            image = ImageUtil.getFullImageUrl(userImage.toString());
        }
        Image icon = (Image) this.getControl(USERICONBRANDUP);
        icon.setUrl(image);
        this.getView().updateView(USERICONBRANDUP);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // floatmenu is visible only on tabpageap, and choosing tabpagemessage loads the message
        // iframe. App tab keys contain the main page id, and stripping it gives the app number
        // ("fin" + pageId gives "fin"). That app's metadata then drives the current-app record,
        // the per-app activity messages and the licence check.
        String tabKey = evt.getTabKey();

        this.getView().setVisible("tabpageap".equals(tabKey), new String[]{"floatmenu"});


        if ("tabpagemessage".equals(tabKey)) {
            this.initialYzjXiaoxi();
        }
        String mainPageId = this.getView().getPageId();

        if (!tabKey.contains(mainPageId)) {
            return;
        }
        String appOrMenu = tabKey.replace(mainPageId, "");
        AppInfo appInfo = null;
        try {
            // A failed lookup is logged and handled like a missing app, so the method returns.
            appInfo = AppMetadataCache.getAppInfo(appOrMenu);
        } catch (Exception e) {
            logger.info("get AppInfo null, appNum:" + appOrMenu);
        }
        if (appInfo == null) {
            return;
        }
        // 当前应用记录，需要
        if (this.isNewPortal()) {
            MyCurrentAppUtil.putMyCurrentAppCache(appInfo.getId());
        }


        String appNum = appInfo.getAppId();
        /* 切换app页签时，更新当前页签的应用消息 */
        PortalMessageUtils.showActivityMessageAsync(mainPageId, appNum);
        this.checkLicenseGray(appInfo);
    }

    /**
     * UNEXPIRED and EXPIRED notices with a non-blank message open a notice form. EXPIRED also
     * forces tabap back to tabpageap, even when the message is blank. Other notice types do
     * nothing.
     */
    private void checkLicenseGray(AppInfo appInfo) {
        LicenseGrayNotice notice = LicenseGrayServiceHelper.getExpiringGrayFeatureNotice(
                RequestContext.get().getCurrUserId(), appInfo.getHomeNum(), appInfo.getNumber(), appInfo.getCloudNum()
        );

        LicenseGrayNotice.NoticeType noticeType = notice.getNoticeType();
        if (noticeType == LicenseGrayNotice.NoticeType.UNEXPIRED || noticeType == LicenseGrayNotice.NoticeType.EXPIRED) {
            String message = notice.getNoticeMessage();
            if (StringUtils.isNotBlank(message)) {
                FormShowParameter fsp = PortalMessageUtils.createFormShowParameter(notice.getTitle(), message);
                this.getView().showForm(fsp);
            }
        }
        if (noticeType == LicenseGrayNotice.NoticeType.EXPIRED) {
            Tab tab = (Tab) this.getView().getControl("tabap");
            tab.activeTab(KEY_TABPAGEAP);
        }
    }

    /**
     * 切换租户
     */
    private void showSwitchTenant() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pc_main_switchtenant");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * 切换组织
     */
    private void showSwitchOrg() {
        // Unlike the tenant switcher, the org switcher opens with no title bar.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pc_main_switchorg");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        this.getView().showForm(parameter);
    }

    /**
     * Old portal only: embeds tenant_myapp into the flexapp container and sets appbetaopened in
     * the page cache.
     */
    private void showBizAppPage() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("tenant_myapp");

        /* _noloadsetting_ 为true时，打开的页面不加载设置 */
        fsp.setCustomParam("_noloadsetting_", true);

        fsp.getOpenStyle().setTargetKey("flexapp");
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        this.getView().showForm(fsp);
        this.getPageCache().put("appbetaopened", "true");
    }

    /**
     * Hands the raw eventArgs string to the handler chosen by key; unknown keys reach the empty
     * default.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        String key = e.getKey();
        switch (key) {
            case "getUserTheme":
                this.getUserTheme();
                break;
            case "setUserTheme":
                this.setUserTheme(eventArgs);
                break;
            case "getThemeCSS":
                this.getThemeCSS(eventArgs);
                break;
            case "closeGuide":
                this.closeGuide(eventArgs);
                break;
            case "selectVirtualTab":
                this.selectVirtualTab(eventArgs);
                break;
            case "openInNewWindow":
                this.openInNewWindow(eventArgs);
                break;
            case "openInSystemTab":
                this.openInSystemTab(eventArgs);
                break;
            case "selectTabHomePage":
                this.selectTabHomePage(eventArgs);
                break;
            case "closeVirtualTab":
                this.closeVirtualTab(eventArgs);
                break;
            case "openTrdForm":
                this.openTrdApp(eventArgs);
                break;
            case "changeAppearanceMode":
                this.changeAppearanceMode(eventArgs);
                break;
            default:
        }
    }

    /**
     * Activates the page in tabap. If its view still exists, homepagetabap marks the tab active
     * through activeVirtualTab with page id and app id, and the parent view is refreshed. The app
     * view's _submaintab_ then shows appmiantab before that view's actions are sent.
     */
    private void selectTabHomePage(String eventArgs) {
        JSONObject tabObjHome = JSON.parseObject(eventArgs);
        if (tabObjHome != null) {
            String pageId = tabObjHome.getString("pageId");
            Tab tab = (Tab) this.getView().getControl("tabap");
            tab.activeTab(pageId);

            IFormView formView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(pageId);
            if (formView != null) {
                Map<String, String> tabMap = new HashMap();
                tabMap.put("pageId", pageId);
                tabMap.put("appId", formView.getFormShowParameter().getAppId());
                String method = "activeVirtualTab";
                List<Map<String, String>> argList = new ArrayList();
                argList.add(tabMap);
                Map<String, Object> realMap = new HashMap();
                realMap.put("args", argList);
                realMap.put("methodname", method);
                realMap.put("key", "homepagetabap");
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("InvokeControlMethod", realMap);
                // The parent view is found through parentPageId and is refreshed only when it
                // exists.
                IFormView parentFormView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(formView.getFormShowParameter().getParentPageId());
                if (parentFormView != null) {
                    this.getView().sendFormAction(parentFormView);
                }
                method = "activeTab";
                List<String> styleList = new ArrayList<>();
                styleList.add("appmiantab");
                Map<String, Object> lastMap = new HashMap<>();
                lastMap.put("args", styleList);
                lastMap.put("methodname", method);
                lastMap.put("key", "_submaintab_");
                IClientViewProxy clientViewFormViewProxy = formView.getService(IClientViewProxy.class);
                clientViewFormViewProxy.addAction("InvokeControlMethod", lastMap);
                this.getView().sendFormAction(formView);
            }

        }
    }

    /**
     * Reopens an existing page as a new copy: 16 random digits are appended to the page id on its
     * own show parameter object. The app view, found by app id + main page id, then shows it and
     * has its actions sent.
     */
    private void openInSystemTab(String eventArgs) {
        JSONObject tabObjIs = JSON.parseObject(eventArgs);
        if (tabObjIs != null) {
            String pageId = tabObjIs.getString("pageId");
            IFormView formView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(pageId);
            if (formView != null) {
                FormShowParameter formShowParameter = formView.getFormShowParameter();
                formShowParameter.setPageId(formShowParameter.getPageId() + kd.bos.login.utils.StringUtils.randomNumber(16));
                IFormView appFormView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(formView.getFormShowParameter().getAppId() + formView.getMainView().getPageId());
                appFormView.showForm(formShowParameter);
                this.getView().sendFormAction(appFormView);
            }
        }
    }

    /**
     * Opens home_page in a new window for the page's app, passing appNumber, pageId and isOpenPage
     * as custom params; a missing view does nothing.
     */
    private void openInNewWindow(String eventArgs) {
        JSONObject tabObj = JSON.parseObject(eventArgs);
        if (tabObj == null) return;
        String pageId = tabObj.getString("pageId");
        IFormView formView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (formView != null) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("home_page");
            fsp.setAppId(formView.getFormShowParameter().getAppId());
            fsp.getOpenStyle().setShowType(ShowType.NewWindow);
            fsp.setCustomParam("appNumber", formView.getFormShowParameter().getAppId());
            fsp.setCustomParam("pageId", formView.getFormShowParameter().getPageId());
            fsp.setCustomParam("isOpenPage", "true");
            this.getView().showForm(fsp);
        }
    }

    /**
     * Works like selectTabHomePage without activating tabap, and the app view's _submaintab_
     * activates the page itself instead of appmiantab. The app view, found by app id + main page
     * id, must exist because its proxy is used directly.
     */
    private void selectVirtualTab(String eventArgs) {
        JSONObject tabObj = JSON.parseObject(eventArgs);
        if (tabObj == null) return;
        String pageId = tabObj.getString("pageId");
        IFormView formView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (formView == null) return;
        Map<String, String> tabMap = new HashMap();
        tabMap.put("pageId", pageId);
        tabMap.put("appId", formView.getFormShowParameter().getAppId());
        String method = "activeVirtualTab";
        List<Map<String, String>> argList = new ArrayList();
        argList.add(tabMap);
        Map<String, Object> realMap = new HashMap();
        realMap.put("args", argList);
        realMap.put("methodname", method);
        realMap.put("key", "homepagetabap");
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", realMap);
        IFormView appFormView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(formView.getFormShowParameter().getAppId() + formView.getMainView().getPageId());
        method = "activeTab";
        List<String> styleList = new ArrayList<>();
        styleList.add(pageId);
        Map<String, Object> lastMap = new HashMap<>();
        lastMap.put("args", styleList);
        lastMap.put("methodname", method);
        lastMap.put("key", "_submaintab_");
        IClientViewProxy clientViewFormViewProxy = appFormView.getService(IClientViewProxy.class);
        clientViewFormViewProxy.addAction("InvokeControlMethod", lastMap);
        this.getView().sendFormAction(appFormView);
    }

    /**
     * Old portal: the model field issshow lets one follow-up single-item guide be shown; once it
     * is true, later closes return. New portal: only a close that follows showNewPortalGuide is
     * handled. Its page-cache flag is removed, and the completion form opens only when
     * currentIndex equals sum in the event JSON, e.g. {"currentIndex":7,"sum":7}.
     */
    private void closeGuide(String eventArgs) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        if (!this.isNewPortal()) {
            boolean issshow = (Boolean) this.getModel().getValue("issshow");
            if (!issshow) {
                this.getModel().setValue("issshow", Boolean.TRUE);
            } else {
                return;
            }
            Map<String, Object> guideItem = this.getSingleHomepageGuideData();
            clientViewProxy.addAction("showGuide", guideItem);
        } else {
            String data = this.getPageCache().get("showNewPortalGuide");
            if ("true".equals(data)) {
                this.getPageCache().remove("showNewPortalGuide");
            } else {
                return;
            }
            Map<String, Object> indexMap = (Map<String, Object>) SerializationUtils.fromJsonString(eventArgs, Map.class);
            Object currentIndex = indexMap.get("currentIndex");
            Object sum = indexMap.get("sum");
            if (currentIndex != null && currentIndex.equals(sum)) {
                this.showGuideForm(ResManager.loadKDString("恭喜完成了所有新手引导。", "MainPageNewPlugin_4", "bos-portal-plugin"),
                        ResManager.loadKDString("您已经完成了新版介绍，以后还有需要帮助的地方，记得来帮助中心找我。", "MainPageNewPlugin_5", "bos-portal-plugin"),
                        "/images/pc/other/xsyd_js_368_96.png", Boolean.FALSE);
            }
        }

    }

    /**
     * 返回主题样式
     *
     * @param themeNum
     */
    private void getThemeCSS(String themeNum) {
        // A blank theme number sends an error message to the client's getUserTheme method, not
        // getThemeCSS. A service failure is only logged, so the client gets no reply.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        if (StringUtils.isBlank(themeNum)) {
            String errorMessage = ResManager.loadKDString("参数解析异常：参数themeNum不存在。", "MainPagePlugin_28", "bos-portal-plugin");
            clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getUserTheme", new Object[]{errorMessage});
            return;
        }
        try {
            String css = UserServiceHelper.getThemeCSS(themeNum);
            clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getThemeCSS", new Object[]{css});
        } catch (Exception ex) {
            logger.info("getThemeCSS", ex);
        }
    }

    /**
     * 根据前台传过来的themeId参数来获取对应的皮肤进行显示
     *
     * @param themeIdStr
     */
    private void setUserTheme(String themeIdStr) {
        // A numeric id goes to the Long overload; any other string, and also "0", leaves themeId
        // at 0 and is passed as the raw string. Example: "12" stores id 12, while "abc" stores the
        // string. The raw input is cached in the bos app cache as theme<userId>.
        Long userId = RequestContext.get().getCurrUserId();
        Long themeId = 0L;
        if (StringUtils.isNumeric(themeIdStr)) {
            themeId = Long.parseLong(themeIdStr);
        }
        if (themeId == 0L) {
            UserServiceHelper.setUserTheme(userId, themeIdStr);
        } else {
            UserServiceHelper.setUserTheme(userId, themeId);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("themeNum", themeIdStr);
        AppCache.get("bos").put("theme" + userId, SerializationUtils.toJsonString(result));
    }

    /**
     * 获取当前皮肤
     */
    private void getUserTheme() {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> theme = UserServiceHelper.getUserTheme(RequestContext.get().getCurrUserId());
        clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getUserTheme", new Object[]{theme});
    }

    /**
     * 个人中心的小组件，外观模式的修改
     *
     * @param args
     */
    private void changeAppearanceMode(String args) {
        // Stores the raw mode string for the user and sends it back through setAppearanceMode;
        // blank input does nothing.
        if (StringUtils.isBlank(args)) {
            return;
        }

        String mode = args;
        PersonalSettingService personalSettingService = new PersonalSettingService();
        personalSettingService.modifyAppearanceMode(RequestContext.get().getCurrUserId(), mode);

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("setAppearanceMode", mode);
    }


    /**
     * Each delTabs entry with a pageId has its view closed when that view still exists, and its
     * app id is recorded. The client is then told to close those windows and to remove the tabs
     * from homepagetabap.
     */
    private void closeVirtualTab(String eventArgs) {
        // 整个虚拟关闭的时候，角色，边框颜色都不确定，特殊处理
        JSONObject argsObject = JSONObject.parseObject(eventArgs);
        JSONArray eventObj = argsObject.getJSONArray("delTabs");
        if (eventObj == null || eventObj.size() == 0) {
            return;
        }
        List<Map<String, Object>> tabMapList = new ArrayList<>(10);
        String appPageId = null;
        for (int i = 0; i < eventObj.size(); i++) {
            JSONObject jsonObject = (JSONObject) eventObj.get(i);
            String pageId = jsonObject.getString("pageId");
            if (StringUtils.isBlank(pageId)) {
                continue;
            }
            Map<String, Object> closeMap = new HashMap<>();
            closeMap.put("pageId", pageId);
            IFormView formView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(pageId);
            if (formView != null) {
                String appId = formView.getFormShowParameter().getAppId();
                closeMap.put("appId", appId);
                appPageId = appId + formView.getMainView().getPageId();
                formView.close();
            }
            tabMapList.add(closeMap);
        }
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("closeWindow", tabMapList);
        String method = "delVirtualTab";
        Map<String, Object> realMap = new HashMap();
        realMap.put("args", tabMapList);
        realMap.put("methodname", method);
        realMap.put("key", "homepagetabap");
        clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", realMap);

        // appPageId comes from the last existing view, so when tabs of several apps close together
        // only that app's view gets the focus change. Focus goes to nextFocusTab, or to appmiantab
        // when it is blank or equals the app page; without a nextFocusTab key no tab is activated.
        if (StringUtils.isNotBlank(appPageId)) {

            String activePageId = argsObject.getString("nextFocusTab");
            IFormView appFormView = kd.bos.mvc.SessionManager.getCurrent().getViewNoPlugin(appPageId);
            Tab tab = (Tab) appFormView.getControl("_submaintab_");
            if (tab != null && activePageId != null) {
                if (StringUtils.isBlank(activePageId) || activePageId.equals(appPageId)) {
                    tab.activeTab("appmiantab");
                } else {
                    tab.activeTab(activePageId);
                }
            }
            appFormView.getMainView().sendFormAction(appFormView);
        }
    }

    /***
     * 打开第三方应用
     *
     *
     */
    private void openTrdApp(String eventArgs) {

        // Accepts appId or appid and urlParam or urlparam. If the YZJ app id maps to a platform
        // app number, that app opens normally. Otherwise an app with a name opens as a YZJ portal
        // tab, and one without a name opens the rebuilt YZJ URL; URL errors are logged.
        JSONObject jObj = JSON.parseObject(eventArgs);

        if (jObj == null) {
            return;
        }

        String trdAppID = jObj.getString("appId");
        if (StringUtils.isBlank(trdAppID)) {
            trdAppID = jObj.getString("appid");
        }

        String urlParam = jObj.getString("urlParam");
        if (StringUtils.isBlank(urlParam)) {
            urlParam = jObj.getString("urlparam");
        }

        // 当云之家应用id在系统中存在时，获取对应的应用id，直接打开应用
        String appId = this.getAPPIdByYZJAPP(trdAppID);

        // urlParam is stored in YZJContext and in the page cache under the app's key before any
        // branch opens something.
        YZJContext context = YZJContext.get();
        context.setUrlParams(urlParam);
        this.getView().getPageCache().put(BaseYZJPlugin.getURLParamCacheKey(trdAppID), urlParam);

        if (StringUtils.isBlank(appId)) {
            // 获取应用名称，以备后用
            String appName = jObj.getString("appName");
            if (StringUtils.isNotBlank(trdAppID) && StringUtils.isNotBlank(appName)) {
                this.openYzjPortal(trdAppID, appName, this.getView());
            } else {
                // 根据前端传递回来的参数，重新拼接url
                try {
                    String newUrl = BaseYZJPlugin.getYzjUrl(trdAppID, urlParam);
                    this.getView().openUrl(newUrl);
                } catch (Exception ex) {
                    logger.info("MainPagePlugin--customEvent--openTrdForm--error", ex);
                }
            }
        } else {
            //前台有特殊处理，需要获取appid，不是名称appName
            AppInfo app = AppMetadataCache.getAppInfo(appId);
            Map<String, Object> map = new HashMap<>();
            map.put("view", this.getView());
            map.put("appname", app.getName());
            map.put("appmainnumber", app.getHomeNum());
            map.put("yzjAppId", appId);
            OpenPageUtils.openApp(app.getNumber(), "", map, this.getView());

        }
    }

    /***
     * 根据云之家应用id获取智能协同云中对应的应用id
     *
     *
     *
     */
    private String getAPPIdByYZJAPP(String trdAppID) {
        return YzjAppEnum.getBosAppNumByYzjAppId(trdAppID);
    }


    /**
     * The text is JSON holding content, type and time. Type "3" returns only the history block.
     * Type "1" searches apps and menus and caches that entrance block in the page cache. Other
     * types return the cached entrance block first, when present, followed by a help search, so
     * the entrance results are not searched again.
     */
    @Override
    public List<Object> getComPlexSearchList(SearchEnterEvent evt) {
        Map<String, Object> keyMap = SerializationUtils.fromJsonString(evt.getText(), Map.class);
        String keyWord = (String) keyMap.get("content");
        String type = (String) keyMap.get("type");
        Long time = (Long) keyMap.get("time");
        List<Object> result = new ArrayList<>();
        if ("3".equals(type)) {
            // 搜索历史
            Object searchHistory = this.getSearchHistory();
            result.add(searchHistory);
            return result;
        }


        Map<String, Object> searchMap = new HashMap<>();
        searchMap.put("type", type);
        searchMap.put("content", keyWord);
        searchMap.put("time", time);
        searchMap.put("titles", new String[]{ResManager.loadKDString("入口", "MainPagePlugin_29", "bos-portal-plugin"), ResManager.loadKDString("帮助", "MainPagePlugin_30", "bos-portal-plugin")});
        if ("1".equals(type)) {
            //以PageCache的形式缓存搜索字符串的应用查找结果，减少刷新时间
            searchMap.putAll(getAppInfo(keyWord));
            String o1String = SerializationUtils.toJsonString(searchMap);
            this.getPageCache().put("entrance", o1String);
        } else {
            String cacheEntrance = this.getPageCache().get("entrance");
            if (cacheEntrance != null) {
                Map oCacheMap = SerializationUtils.fromJsonString(cacheEntrance, Map.class);
                result.add(oCacheMap);
            }
            searchMap.putAll(getHelpInfo(keyWord));
        }
        result.add(searchMap);
        return result;
    }


    /**
     * Menus whose name equals the query exactly go in first, then the other named menus. Both are
     * grouped by app and filtered by permission into one list capped at 100. The result nests that
     * list as childs of a single child node under an entrance node.
     */
    private Map<String, Object> getAppInfo(String content) {
        List<Map<String, Object>> menuChilds = new ArrayList<>();
        // 查找应用和菜单
        Map typeMap = (Map) BizAppServiceHelp.searchAppAndMenu(content);
        List<Map> menuList = (List<Map>) typeMap.get("menus");
        if (!CollectionUtils.isEmpty(menuList)) {
            logger.debug("MainPagePlugin--menu--size:" + menuList.size());
            PortalUsableFuncUtil appUtil = new PortalUsableFuncUtil(logger, this.getView());
            Set<String> appNumbers = appUtil.getUserHasPerAppNumbers();
            // 处理菜单完全相等的数据
            Map<String, List<Map>> exactMenuAppIdGroup =
                    menuList.stream()
                            .filter(menuDataMap -> content.equals(menuDataMap.get("name")))
                            .collect(Collectors.groupingBy(menu -> (String) menu.get("appId")));
            if (!CollectionUtils.isEmpty(exactMenuAppIdGroup)) {
                this.filterPermAppInfo(exactMenuAppIdGroup, appNumbers, menuChilds);
            }
            // 结果简单不分页，设定最大值处理
            Map<String, List<Map>> menuAppIdGroup =
                    menuList.stream()
                            .filter(menuDataMap -> {
                                Object name = menuDataMap.get("name");
                                return name != null && StringUtils.isNotBlank(name.toString()) && !content.equals(name);
                            })
                            .collect(Collectors.groupingBy(menu -> (String) menu.get("appId")));
            this.filterPermAppInfo(menuAppIdGroup, appNumbers, menuChilds);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("name", ResManager.loadKDString("入口", "MainPagePlugin_29", "bos-portal-plugin"));
        // 构建二级菜单
        Map<String, Object> menuMap = new HashMap<>();
        menuMap.put("name", ResManager.loadKDString("单据", "MainPagePlugin_31", "bos-portal-plugin"));
        menuMap.put("childs", menuChilds);
        List<Map<String, Object>> resultChilds = new ArrayList<>();
        resultChilds.add(menuMap);
        result.put("childs", resultChilds);

        return result;
    }


    /**
     * Resolves each app number to its internal id, using an empty string on failure, and fetches
     * the permitted menu ids in one call. Apps outside appNumbers are skipped. A menu is kept when
     * its id is permitted or when its app has no permitted-menu set at all.
     */
    private void filterPermAppInfo(Map<String, List<Map>> menuAppIdGroup, Set<String> appNumbers, List<Map<String, Object>> menuChilds) {
        logger.debug("MainPagePlugin--menugroup--size:" + menuAppIdGroup.size());
        Long userId = RequestContext.get().getCurrUserId();
        Set<String> appIds = menuAppIdGroup.keySet().stream().map(appNum -> {
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
                return appInfo.getId();
            } catch (Exception e) {
                logger.info("getAppInfo error", e);
                return "";
            }
        }).collect(Collectors.toSet());
        Map<String, Set<String>> userHasPermMenus = menuService.getUserHasPermMenuIds(userId, appIds);

        menuAppIdGroup.forEach((appNum, menuIds) -> {
            // The return only ends the current lambda call, so once menuChilds holds 100 entries
            // every later group and menu adds nothing.
            if (menuChilds.size() >= 100) {
                return;
            }
            if (appNumbers.contains(appNum)) {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
                Set<String> hasPermMenus = userHasPermMenus.get(appInfo.getId());
                menuIds.forEach(map -> {
                    if (menuChilds.size() >= 100) {
                        return;
                    }
                    Object menuId = map.get("id");
                    if (menuId != null && (CollectionUtils.isEmpty(hasPermMenus) || hasPermMenus.contains(menuId.toString()))) {
                        Map<String, Object> menuChildMap = new HashMap<>();
                        menuChildMap.put("name", map.get("name"));
                        menuChildMap.put("subName", map.get("appName"));
                        menuChildMap.put("subId", appNum);
                        menuChildMap.put("id", menuId);
                        menuChildMap.put("type", "form");
                        menuChilds.add(menuChildMap);
                    }
                });
            }
        });
    }

    /**
     * 获取智能助手的搜索结果
     *
     * @param content
     * @return
     */
    private Map<String, Object> getHelpInfo(String content) {
        // Searches knowledge for page 1 with up to 10 results, setting only the content and the
        // knowledge scope. Each hit becomes name (the description with tags stripped), subName
        // (the title) and url. On any error the help node is returned with whatever children were
        // already added.
        String type = "";
        String domain = "";
        String module = "";
        String bizentity = "";
        String label = "";
        String restrictIn = "";
        String authcode = "";
        String searchScope = "knowledge";
        int page = 1;
        int pageSize = 10;
        Map<String, Object> result = new HashMap<>();
        result.put("name", ResManager.loadKDString("帮助", "MainPagePlugin_30", "bos-portal-plugin"));
        Map<String, String> childMap;


        List<Map<String, String>> resultChilds = new ArrayList<>();
        result.put("childs", resultChilds);
        KnowledgeSearchParams searchParams = new KnowledgeSearchParams(
                type, domain, module, bizentity, label, restrictIn, content, authcode, page, pageSize, true, searchScope);
        searchParams.setLocation(LocationConst.SEARCH.code());
        try {
            String response = KnowledgeServiceHelper.knowledgeSearch(searchParams);
            JSONObject jason = (JSONObject) JSON.parse(response);

            JSONArray contentJason = (JSONArray) jason.get("content");
            for (Object eachContent : contentJason.toArray()) {
                JSONObject eachContentJason = (JSONObject) eachContent;
                String title = (String) eachContentJason.get("title");
                String contentTxt = (String) eachContentJason.get("description");
                String url = (String) eachContentJason.get("entityUrl");
                childMap = new HashMap<>();
                if (contentTxt != null) {
                    // The lazy pattern removes each tag separately, so "<b>Hi</b> there" becomes
                    // "Hi there" rather than losing everything between the first < and the last >.
                    contentTxt = contentTxt.replaceAll("<.*?>", "");
                }
                childMap.put("name", contentTxt);
                childMap.put("subName", title);
                childMap.put("url", url);
                resultChilds.add(childMap);
            }
            result.put("childs", resultChilds);
            return result;
        } catch (Exception e) {
            logger.info("getHelpInfo error", e);
            return result;
        }
    }

    /**
     * Enter in the search box sends a fixed localized sample result, parsed from JSON, as a
     * showSearchResult action; the typed text is not used.
     */
    @Override


    public void search(SearchEnterEvent evt) {
        String searchResult = ResManager.loadKDString("[{'name':'入口','childs':[{'name':'应用','childs':[{'name':'基础资料','application':'采购云','applicationId':'','id':'001'}]}]},{'name':'帮助','childs':[{'name':'基础资料','id':'','application':'采购云','applicationId':''}]}]",
                "MainPagePlugin_32", "bos-portal-plugin");
        Object searchResultJason = JSON.parse(searchResult);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("showSearchResult", searchResultJason);


    }

    /**
     * Reads the pushed message and title under cluster name + account id + _msgPush and
     * _msgTitlePush. Both must be non-blank for the modal to open, and this method leaves the
     * entries in place.
     */
    private void messagePushByRefreshNewDate() {
        String messageCache = (String) cache.get(Instance.getClusterName() + RequestContext.get().getAccountId() + "_msgPush");
        String titleCache = (String) cache.get(Instance.getClusterName() + RequestContext.get().getAccountId() + "_msgTitlePush");
        if (StringUtils.isBlank(messageCache)) {
            return;
        }
        if (StringUtils.isBlank(titleCache)) {
            return;
        }
        this.showForm(messageCache, titleCache);
    }

    /**
     * Opens bos_messagepushlayput as a modal without a title, passing message and title as custom
     * params.
     */
    private void showForm(String message, String tittle) {
        FormShowParameter fsp2 = new FormShowParameter();
        fsp2.setFormId(BOS_MSG_PUSH);
        fsp2.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> map = new HashMap<>();
        map.put("message", message);
        map.put("title", tittle);
        fsp2.setCustomParams(map);
        fsp2.setShowTitle(false);
        this.getView().showForm(fsp2);
    }


    //缓存key的前缀
    private static String getKeyPrefix(String type) {
        return type + "-";
    }

    //合并缓存key
    private static String conbineKey(String type, String key) {
        // Example: conbineKey("login_ip_tip", "a142") gives "login_ip_tip-a142".
        return getKeyPrefix(type) + key;
    }

    /**
     * 每天第一次登录，才上报一次数据。
     */
    private void newPortalDataCollectOneDay() {
        // Reports new-portal use at most once per user per calendar day. The flag lives in the
        // cache for the seconds left until the next midnight; at 23:00:00 that is 3600 seconds, so
        // a login just after midnight reports again.
        String key = "newportal_dataCollect_" + RequestContext.get().getCurrUserId();
        String dataCollectCache = cache.get(key);
        if (StringUtils.isBlank(dataCollectCache)) {
            this.useNewPortalDataCollect();
            LocalDateTime midNight = LocalDateTime.now().plusDays(1).withHour(0).withMinute(0).withSecond(
                    0).withNano(0);
            long seconds = ChronoUnit.SECONDS.between(
                    LocalDateTime.now(), midNight);
            // Converting through a string turns the long into an int; the value is at most 86400,
            // so it fits.
            cache.put(key, "true", Integer.parseInt(seconds + ""));
        }
    }

    /**
     * 新门户打开情况
     */
    private void useNewPortalDataCollect() {
        // Builds one NewPortal_use event for the server_beacon store of the cosmic project,
        // stamped with the current time. Any failure is discarded, so reporting never interrupts
        // the page.
        DataCollect data = new DataCollect();
        data.setProjectId("cosmic");
        data.setStoreId("server_beacon");
        data.setEventName("NewPortal_use");
        data.setCreatTime(new Date());
        try {
            DataCollectServiceHelper.addData(data, this.getView());
        } catch (Exception e) {
            DisCardUtil.discard();
        }

    }


    /**
     * Opens an extension privacy-statement form only when a service is registered, its info is
     * flagged to show, and a form id is set. Non-empty custom params are serialized into data, as
     * privacystmtSearch does. Any exception is only logged.
     */
    private void showExtPsmtForm() {
        try {
            IExtPrivacyStatementService privacyStatementService = PrivacyStatementServiceFactory.getExtPrivacyStatementService();
            if (privacyStatementService == null) {
                return;
            }
            PortalFormShowInfo customPrivacyStatement = privacyStatementService.getExtPsmtFormShowInfo();
            if (customPrivacyStatement == null || !customPrivacyStatement.getIsShowForm()) {
                return;
            }
            if (StringUtils.isBlank(customPrivacyStatement.getFormId())) {
                return;
            }
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(customPrivacyStatement.getFormId());
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setShowClose(customPrivacyStatement.isShowClose());
            if (ObjectUtils.isNotEmpty(customPrivacyStatement.getCustomParams())) {
                fsp.setCustomParam("data", SerializationUtils.toJsonString(customPrivacyStatement.getCustomParams()));
            }
            this.getView().showForm(fsp);
        } catch (Exception e) {
            logger.info("MainPageAbstract.showExtPsmtForm#error", e);
        }

    }

}
