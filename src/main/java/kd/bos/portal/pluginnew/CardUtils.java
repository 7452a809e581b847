/*
 * Provides the helpers behind portal workbench pages made of a grid of cards: working out the page
 * type of a view, finding which layout scheme applies to a user, checking whether a scheme may be
 * customised, and saving or loading a scheme's layout and card configurations. Scheme lookups
 * start from getPageType and then filter by page type. Main pages need nothing more, app home
 * pages add the business app id and custom pages add the form number, and every lookup also adds
 * the multi-org value from convertModeType. Saving goes through saveMainPageInfo. In one
 * transaction it writes the portal_scheme row, replaces that scheme's bos_mainpagecardconfig rows
 * and records the scheme id in the page cache. Card and indicator titles are moved out of the
 * config JSON into multilingual columns on save and written back in a bracketed key=value text
 * form on load. The instance methods rely on the view, page cache and data model given to the
 * four-argument constructor.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.AdminType;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.constant.scheme.GroupSchemeRel;
import kd.bos.portal.constant.scheme.OrgSchemeRel;
import kd.bos.portal.constant.scheme.RoleSchemeRel;
import kd.bos.portal.constant.scheme.SchemeRel;
import kd.bos.portal.constant.scheme.UserSchemeRel;
import kd.bos.portal.constant.scheme.UserTypeSchemeRel;
import kd.bos.portal.model.CardCountType;
import kd.bos.portal.model.CountRst;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.bos.portal.util.BillCountCardUtils;
import kd.bos.portal.util.PortalLogUtils;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.sdk.annotation.SdkPublic;

/**
 * 功能：工作台卡片相关的工具方法<br>
 * 1.卡片布局保存与加载<br>
 * 2.卡片标题相关<br>
 */
@SdkPublic
public class CardUtils {
    /**
     * Custom parameter key under which the card title text is passed to the caption form;
     * showModifyCaptionForm writes the same literal key.
     */
    public final static String CARD_NAME = "groupname";

    public final static String EVENT_RTN_ADDCARD = "event_rtn_addcard";

    public static final String CARDINDEX_QUICKLAUNCH = "1";
    public static final String CARDINDEX_BILLSTATSCONFIG = "2";
    public static final String CARDINDEX_BILLSTATS_LIST = "3";
    public static final String CARDINDEX_YZJ_SUBSCRIBE_CONFIG = "4";
    public static final String CARDINDEX_MSGCENTER = "5";
    public static final String CARDINDEX_QING_CONFIG = "6";
    public static final String CARDINDEX_CUSTOM_CONFIG = "7";
    public static final String CARDINDEX_USERCENTER_CONFIG = "8";

    /**
     * Page type values stored in the pagetype field of portal_scheme and matched by the scheme
     * queries here; getPageType returns main, app or custom.
     */
    public static final String PAGETYPE_MAINPAGE = "main";
    public static final String PAGETYPE_APP = "app";
    public static final String PAGETYPE_CUSTOM_MAINPAGE = "main_";
    public static final String PAGETYPE_CUSTOM = "custom";

    /**
     * Names both the config column of a card configuration row and the nested config key inside a
     * stats-list card's JSON.
     */
    public static final String CONFIG = "config";
    /**
     * Path prefix that lets filters on relation entities reach fields of the referenced
     * portal_scheme row, for example scheme.pagetype or scheme.enable.
     */
    public static final String SCHEME = "scheme.";
    public static final String SCHEME1 = "scheme";
    public static final String PROTAL_SCHEME_GROUP_REL = "protal_scheme_group_rel";
    public static final String ID_DESC = "id desc";
    public static final String ZH_CN = "zh_CN";
    public static final String EN_US = "en_US";
    public static final String NUMTITLE = "numtitle";
    public static final String CARD_UTILS_3 = "CardUtils_3";
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    public static final String FILTERSCHEMA = "filterschema";
    public static final String ENTITYID = "entityid";
    public static final String FORM_SERVICE = "FormService";

    /**
     * Set only by the four-argument constructor. The no-argument constructor leaves the instance
     * methods without a view, cache or model, so getBillCountRst then returns null.
     */
    private IFormView iFormView = null;
    private IPageCache iPageCache = null;
    private IDataModel iDataModel = null;

    /**
     * Page cache keys: saveMainPageInfo writes the current scheme id and scheme type, and
     * getNewLayout mirrors the grid layout JSON under the grid layout key.
     */
    public static final String PGCACHE_CURRENT_SCHEME = "pgCache_currentScheme";
    public static final String PGCACHE_CURRENT_SCHEME_TYPE = "pgCache_currentSchemeType";
    public static final String PGCACHE_GRID_LAYOUT = "pgCache_grid_layout";
    public static final String PGCACHE_HIDECARDIDS = "pgCache_hideCardIds";
    public static final String PGCACHE_PERMFILTERCARDINFO = "pgCache_permFilterCardInfo";

    // 字段前缀
    public static final String PREFIX_FIELD = "f:";

    /**
     * Page cache key holding the JSON list that setCurShowableMenuList writes and
     * getCurShowableMenuList reads back.
     */
    public final static String SHOWABLE_MENULIST = "childMenuList";

    /**
     * Default grid container control key; showCardInGridContainer uses it when no key is given.
     */
    public final static String CTRL_GRIDCONTAINER = "gridcontainerap";
    public final static String CARD_TITLE = "cardtitle";
    private static Log log = LogFactory.getLog(CardUtils.class);

    public CardUtils() {

    }

    /**
     * Keeps the view, page cache and data model that getBillCountRst and saveMainPageInfo work
     * with.
     */
    public CardUtils(IFormView pFormView, IPageCache pPageCache, IDataModel pDataModel, Log plogger) {
        iFormView = pFormView;
        iPageCache = pPageCache;
        iDataModel = pDataModel;
    }

    /**
     * 检查当前方案是否是当前用户自己拥有的
     */
    public static boolean checkCurSchemeOwner(Long userId, Long schemeId) {
        // A null scheme id, a missing scheme, a creator other than userId, or any exception while
        // loading all give false. For example, a scheme without a creator makes getLong throw, and
        // the catch below turns that into false. Only a matching creator id gives true.
        if (schemeId == null) {
            return false;
        }

        try {
            DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "portal_scheme", "id,creator");
            if (schemeObj == null) {
                return false;
            }

            DynamicObject userDynamicObject = schemeObj.getDynamicObject("creator");
            Long creatorId = userDynamicObject.getLong("id");
            // Long.equals compares values, so two separate Long objects holding the same id still
            // match.
            if (!creatorId.equals(userId)) {
                return false;
            }

            return true;
        } catch (Exception e) {
            log.info("checkCurSchemeOwner error", e);
            return false;
        }

    }

    /**
     * 判断当前方案是否是可编辑的
     *
     */
    public static boolean checkCurSchemeIsEdit(Long schemeId) {
        // Returns the scheme's isedit flag from the cached row. A null id or a missing row gives
        // false, and unlike checkCurSchemeOwner a load failure is not caught here.
        if (schemeId == null) {
            return false;
        }

        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "portal_scheme", "id,isedit");
        if (schemeObj == null) {
            return false;
        }

        return schemeObj.getBoolean("isedit");
    }

    /**
     * 判断当前方案是否可定制
     */
    public static boolean checkCurSchemeCustomable(String schemeId) {
        return checkCurSchemeCustomable(schemeId, null);
    }

    public static boolean checkCurSchemeCustomable(String schemeId, IFormView view) {
        return checkCurSchemeCustomable(schemeId, view, true);
    }

    /**
     * An empty scheme id counts as customisable and returns true without any lookup. Otherwise the
     * checks run in order: a disabled scheme is refused, an editable one is allowed, and a scheme
     * created by the current user is allowed. Everything else, including an id that loads no row,
     * falls through to the not-supported tip and returns false. Tips appear only when a view is
     * given and showTips is true.
     */
    public static boolean checkCurSchemeCustomable(String schemeId, IFormView view, boolean showTips) {
        Long userId = RequestContext.get().getCurrUserId();
        if (StringUtils.isNotEmpty(schemeId)) {
            // A non-numeric id makes Long.valueOf throw inside this try, so it is reported the
            // same way as a deleted scheme.
            try {
                DynamicObject
                    schemeObj =
                    BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(schemeId), "portal_scheme",
                        "id,isedit,creator,enable ");
                // A null row skips every check below and reaches the generic refusal after the try
                // block.
                if (schemeObj != null) {
                    boolean enable = schemeObj.getBoolean("enable");
                    if (!enable) {
                        if (view != null && showTips) {
                            view.showTipNotification(ResManager.loadKDString("当前方案已被禁用，请刷新界面。", "CardUtils_17", BOS_PORTAL_PLUGIN, new Object[0]));
                        }
                        return false;
                    }
                    // 可编辑的，则允许定制
                    boolean isedit = schemeObj.getBoolean("isedit");
                    if (isedit) {
                        return true;
                    }
                    // 方案的创建人，可以定制
                    DynamicObject creatorDy = schemeObj.getDynamicObject("creator");
                    // The null guard treats a scheme without a creator as not created by the
                    // current user, instead of calling getLong on null.
                    boolean canEdit = creatorDy != null && userId.equals(creatorDy.getLong("id"));
                    if (canEdit) {
                        return true;
                    }
                }
            } catch (Exception e) {
                if (view != null && showTips) {
                    view.showErrorNotification(ResManager.loadKDString("当前方案可能已删除，请刷新界面。", "CardUtils_0", BOS_PORTAL_PLUGIN, new Object[0]));
                }
                return false;
            }
            if (view != null && showTips) {
                view.showTipNotification(ResManager.loadKDString("当前方案不支持个性修改。", "CardUtils_1", BOS_PORTAL_PLUGIN, new Object[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * 判断系统默认方案
     */
    @Deprecated
    public static boolean checkCurSchemeEditable(String schemeId, IFormView view, boolean hasCheckPerm) {
        // Returns true only for a scheme that is not preset, and only when hasCheckPerm is true or
        // the user passes checkHasModifySchemeRight. Every other path ends with the preset tip and
        // false. A load failure shows the deleted-scheme error first and then the same tip, so the
        // view must not be null.
        Long userId = RequestContext.get().getCurrUserId();
        if (StringUtils.isNotEmpty(schemeId)) {
            try {
                // A missing scheme makes getBoolean throw, so that case lands in the catch rather
                // than returning quietly.
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(schemeId), "portal_scheme", "id,ispreset");
                boolean isPreset = schemeObj.getBoolean("ispreset");
                if (!isPreset) {
                    if (hasCheckPerm) {
                        return true;
                    }
                    // 其它方案通过权限判断
                    if (checkHasModifySchemeRight(userId)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                view.showErrorNotification(ResManager.loadKDString("当前方案可能已删除，请刷新界面。", "CardUtils_0", BOS_PORTAL_PLUGIN, new Object[0]));
            }
            view.showTipNotification(ResManager.loadKDString("当前方案为预置方案，不可修改。", "CardUtils_2", BOS_PORTAL_PLUGIN, new Object[0]));
        }
        return false;
    }

    /**
     * 加载指定主页布局下的所有卡片配置<br>
     */
    public static DynamicObject[] loadAllMainPageCardConfig(Long mainPageLayoutId) {
        // Loads every card configuration under one layout id and keeps one row per cardid. Each
        // kept row's config then has its multilingual titles restored through
        // replaceSomeCardConfigForLangLoad before the rows are returned. No matching rows gives an
        // empty array, never null.
        String selFields = "id,cardid,config,cardtype,cardtitle,customname";
        Map<Object, DynamicObject> mainPageCardConfigs =
            BusinessDataServiceHelper.loadFromCache("bos_mainpagecardconfig",
                selFields, new QFilter[] {new QFilter("mainpagelayout", QCP.equals, mainPageLayoutId)});
        if (mainPageCardConfigs == null || mainPageCardConfigs.size() == 0) {
            return new DynamicObject[0];
        }

        // 防止出现多条数据，使用cardid作为key
        Map<String, DynamicObject> validCardConfigMap = new HashMap<String, DynamicObject>(16);
        for (DynamicObject curDObj : mainPageCardConfigs.values()) {
            if (curDObj == null) {
                continue;
            }
            String cardId = curDObj.getString("cardid");
            DynamicObject cardConfigDObj = validCardConfigMap.get(cardId);
            if (cardConfigDObj == null) {
                validCardConfigMap.put(cardId, curDObj);
                continue;
            }
            // 如果已经存在该卡片的配置，则验证一下，看一下ID，取ID较大的配置（后新增的配置）
            long inMapCardConfigId = cardConfigDObj.getLong("id");
            long curCardConfigId = curDObj.getLong("id");

            if (inMapCardConfigId < curCardConfigId) {
                validCardConfigMap.put(cardId, curDObj);
            }
        }

        Collection<DynamicObject> validCardConfigDObjs = validCardConfigMap.values();

        if (CollectionUtils.isEmpty(validCardConfigDObjs)) {
            return new DynamicObject[0];
        }

        // 国际化数据替换操作
        for (DynamicObject dObj : validCardConfigDObjs) {
            // The config field of each kept row is rewritten in place, so callers receive rows
            // whose config already carries the language texts.
            replaceSomeCardConfigForLangLoad(dObj);
        }

        return validCardConfigDObjs.toArray(new DynamicObject[0]);
    }

    /**
     * Reads the i key of each layout entry as a numeric card id, in array order. Blank or
     * non-numeric keys are skipped, so [{"i":"12"},{"i":"ab"},{}] gives [12]. An empty layout
     * gives an empty list, and each element must be a JSON object or the cast fails.
     */
    public static List<Long> getCardIdsFromLayout(String layout) {
        List<Long> cardIdList = new ArrayList<Long>();
        if (StringUtils.isEmpty(layout)) {
            return cardIdList;
        }
        JSONArray jsonArr = (JSONArray) JSON.parseArray(layout);
        for (Object object : jsonArr) {
            JSONObject jsonObj = (JSONObject) object;
            String cardId = jsonObj.getString("i");
            if (StringUtils.isEmpty(cardId)) {
                continue;
            }
            long lCardId = 0;
            try {
                lCardId = Long.parseLong(cardId);
            } catch (Exception e) {
                continue;
            }
            cardIdList.add(lCardId);
        }
        return cardIdList;
    }

    /**
     * 获取超级管理员用户ID<br>
     */
    public static long getSuperAdmin() {
        // Returns user_id from the first perm_admin row whose type is 10 and whose admin type is
        // Administrator, or -1 when no row matches. With several matches, the pick follows the
        // order in which the rows come back.
        QFilter[] filter = null;
        filter = new QFilter[] {new QFilter("type", "=", 10), new QFilter("admintype",
            "=", AdminType.Administrator)};
        DynamicObject[] userObjects = null;
        userObjects = BusinessDataServiceHelper.load("perm_admin", "user", filter);
        if (userObjects.length > 0) {
            return userObjects[0].getLong("user_id");
        }
        return -1L;
    }

    /**
     * 根据条件加载方案ID。<br>
     *
     * @param schemeType
     * @param userId
     * @param isMainPage
     * @param view 当前页面视图，用于判断主页、应用首页，还是自定义页
     */
    public static Long loadSchemeId(SchemeType schemeType, Long userId, boolean isMainPage,
        IFormView view) {
        // Returns null when loadScheme finds no enabled scheme matching the filters.
        String selFields = "id";
        DynamicObject schemeObj = loadScheme(schemeType, userId, selFields, isMainPage, view);
        if (schemeObj != null) {
            return schemeObj.getLong("id");
        }
        return null;
    }

    public static String getAppIdFromView(IFormView view) {
        // Takes the app id from the show parameter and then from the appid custom parameter. A
        // known app is mapped to its AppInfo id, an unknown value is kept as it is, and null is
        // returned when both sources are empty.
        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appId)) {
            appId = (String) view.getFormShowParameter().getCustomParam("appid");
        }
        String bizAppId = null;
        if (StringUtils.isNotEmpty(appId)) {
            AppInfo app = AppMetadataCache.getAppInfo(appId);
            if (app != null) {
                // 要用业务应用编码 转换一下
                bizAppId = app.getId();
            } else {
                bizAppId = appId;
            }
        }
        return bizAppId;
    }

    public static DynamicObject loadScheme(SchemeType schemeType, Long userId, String selFields, boolean isMainPage,
        IFormView view) {
        // Same lookup with no extra filters.
        return loadScheme(schemeType, userId, selFields, null, isMainPage, view);
    }

    /**
     * On the main page the filters match the scheme type and the main page type. Otherwise
     * getPageType decides between an app home page, matched by business app id, and a custom page,
     * matched by the view's form number. User schemes are also limited to the given creator. Only
     * enabled schemes match, extra filters are appended last, and the single cached row is
     * returned, or null. The view is read only when isMainPage is false.
     */
    public static DynamicObject loadScheme(SchemeType schemeType, Long userId, String selFields,
        List<QFilter> otherQFilters, boolean isMainPage, IFormView view) {
        List<QFilter> qFilters = new ArrayList<QFilter>();
        if (isMainPage) {
            qFilters.add(new QFilter("schemetype", QCP.equals, schemeType.getValue()));
            qFilters.add(new QFilter("pagetype", QCP.equals, PAGETYPE_MAINPAGE));
            if (schemeType == SchemeType.UserScheme) {
                // 个性方案、需加过滤其它用户的方案数据
                qFilters.add(new QFilter("creator", QCP.equals, userId));
            }
        } else {
            String pageType = CardUtils.getPageType(view);
            if (PAGETYPE_APP.equals(pageType)) {
                String bizAppId = getAppIdFromView(view);
                qFilters.add(new QFilter("schemetype", QCP.equals, schemeType.getValue()));
                qFilters.add(new QFilter("bizapp", QCP.equals, bizAppId));
                qFilters.add(new QFilter("pagetype", QCP.equals, PAGETYPE_APP));
                // 个性方案 加上当前用户的账号
                if (schemeType == SchemeType.UserScheme) {
                    qFilters.add(new QFilter("creator", QCP.equals, userId));
                }
            } else {
                // 自定义页面、用表单id区分
                qFilters.add(new QFilter("schemetype", QCP.equals, schemeType.getValue()));
                qFilters.add(new QFilter("pagetype", QCP.equals, PAGETYPE_CUSTOM));
                // Custom pages are told apart by the view's entity id, which saveMainPageLayout
                // stores as formnum when it creates the scheme.
                qFilters.add(new QFilter("formnum", QCP.equals, view.getEntityId()));

                // 个性方案，根据当前用户的账号加过滤
                if (schemeType == SchemeType.UserScheme) {
                    qFilters.add(new QFilter("creator", QCP.equals, userId));
                }
            }
        }
        // The enable flag is compared with the string 1, the same value saveMainPageLayout writes
        // on new schemes.
        qFilters.add(new QFilter("enable", QCP.equals, "1"));
        if (!CollectionUtils.isEmpty(otherQFilters)) {
            qFilters.addAll(otherQFilters);
        }
        return BusinessDataServiceHelper.loadSingleFromCache("portal_scheme", selFields,
            qFilters.toArray(new QFilter[0]));
    }

    /**
     * Finds a portal_scheme row by its user field and page type, adding the business app for app
     * home pages or the form number for custom pages. It returns the row's id, layout, user and
     * page type.
     */
    @Deprecated
    public static DynamicObject loadMainPageLayout(Long userId, boolean isMainPage, IFormView view) {

        QFilter[] arrQFilter = null;
        if (isMainPage) {
            arrQFilter =
                new QFilter[] {new QFilter("user", QCP.equals, userId),
                    new QFilter("pagetype", QCP.equals, PAGETYPE_MAINPAGE)};
        } else {
            String pageType = CardUtils.getPageType(view);
            if (PAGETYPE_APP.equals(pageType)) {
                String bizAppId = getAppIdFromView(view);
                arrQFilter =
                    new QFilter[] {new QFilter("user", QCP.equals, userId), new QFilter("bizapp", QCP.equals, bizAppId),
                        new QFilter("pagetype", QCP.equals, PAGETYPE_APP)};
            } else {
                arrQFilter =
                    new QFilter[] {new QFilter("user", QCP.equals, userId),
                        new QFilter("pagetype", QCP.equals, PAGETYPE_CUSTOM),
                        new QFilter("formnum", QCP.equals, view.getEntityId())};
            }
        }

        String selFields = "id,layout,user,pagetype";

        DynamicObject userMainPageLayout = null;
        userMainPageLayout = BusinessDataServiceHelper.loadSingleFromCache("portal_scheme",
            selFields, arrQFilter);

        return userMainPageLayout;
    }

    /**
     * Same placement on a grid with 12 columns.
     */
    public static HashMap<String, Object> getLayoutForNewCard(String layout, int width, int height) {
        return getLayoutForNewCard(layout, width, height, 12);
    }

    /**
     * 根据现有的最大行数和各位置是否可以放置宽W高H的卡片，计算一个位置给新卡片用<br>
     * 找不到空位时放到最后新起的一行。
     *
     * @param layout      layout JSON数组<br>
     *                    保存格式：[{"i":"1242829665942745088","x":0,"y":0,"w":4,"h":2},
     *                    {"i":"1242830453774253056","x":4,"y":0,"w":4,"h":2}]
     * @param width       新卡片宽度，超出网格列数或小于1时取4<br>
     * @param height      新卡片高度，不在1~5之间时取1
     * @param gridCols 默认为12 网格列数
     */
    public static HashMap<String, Object> getLayoutForNewCard(String layout, int width, int height, int gridCols) {
        // An empty layout gives an empty map, so the caller gets no position at all.
        if (StringUtils.isEmpty(layout)) {
            return new HashMap<String, Object>(0);
        }
        List<Map<String, Object>> cardList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(layout,
            List.class);
        // maxRow ends at the bottom edge of the lowest card. Example: cards {x0,y0,w4,h2} and
        // {x4,y0,w4,h2} on 12 columns give maxRow 2, because 0+2 exceeds 0+1, and a grid of 3 rows
        // by 12 columns.
        int maxRow = 0;

        Map<String, Object> cardMap = null;
        for (int i = 0; i < cardList.size(); i++) {
            cardMap = cardList.get(i);
            // Each layout entry must carry integer x, y, w and h; a missing key makes the unboxing
            // throw.
            int y = (Integer) cardMap.get("y");
            int h = (Integer) cardMap.get("h");
            int x = (Integer) cardMap.get("x");
            int w = (Integer) cardMap.get("w");
            if (y > maxRow) {
                maxRow = y;
            }
            if ((y + h) > maxRow + 1) {
                maxRow = y + h;
            }
            // A card reaching past the column count widens the grid. For example, x 10 with w 4
            // makes 14 columns, so marking cells never indexes past a row.
            if (gridCols < x + w) {
                gridCols = x + w;
            }
        }
        int[][] gridValue = new int[maxRow + 1][gridCols];
        // 将小网格填0
        for (int y = 0; y < maxRow; y++) {
            for (int x = 0; x < gridCols; x++) {
                gridValue[y][x] = 0;
            }
        }
        // Marks with 1 every cell that each card covers; in the example, rows 0 and 1, columns 0
        // to 7, become occupied.
        for (int i = 0; i < cardList.size(); i++) {
            cardMap = cardList.get(i);
            int x = (Integer) cardMap.get("x");
            int y = (Integer) cardMap.get("y");
            int ww = (Integer) cardMap.get("w");
            int hh = (Integer) cardMap.get("h");
            for (int indexY = y; indexY < y + hh; indexY++) {
                for (int indexX = x; indexX < x + ww; indexX++) {
                    // 将小网格填1
                    gridValue[indexY][indexX] = 1;
                }
            }

        }

        // Out-of-range sizes fall back to defaults: a width outside 1 to gridCols becomes 4, and a
        // height outside 1 to 5 becomes 1.
        if (width > gridCols || width < 1) {
            width = 4;
        }

        if (height <= 0 || height > 5) {
            height = 1;
        }

        // Scans rows top to bottom and columns left to right for the first width-by-height window
        // with no occupied cell. Window rows past index maxRow are not checked, so a window may
        // hang below the grid. In the example, a 4 by 2 card is blocked for every start from 0 to
        // 7 and fits at x 8, y 0.
        int xx = -1;
        int yy = -1;
        for (int y = 0; y < maxRow + 1; y++) {
            // x stops at gridCols minus width, so the window never runs past the right edge.
            for (int x = 0; x < gridCols && x <= (gridCols - width); x++) {
                int sum = 0;
                for (int wy = y; wy < y + height; wy++) {
                    if (wy > maxRow) {
                        continue;
                    }
                    for (int wx = x; wx < x + width; wx++) {
                        if (gridValue[wy][wx] > 0) {
                            sum = 1;
                            break;
                        }
                    }
                    if (sum > 0) {
                        break;
                    }
                }
                if (sum == 0) {
                    xx = x;
                    yy = y;
                    break;
                }

            }
            if (yy > -1) {
                break;
            }

        }
        // If no free window was found, both values stay -1 and the card goes to column 0 of row
        // maxRow+1.
        if (xx == -1) {
            xx = 0;
        }

        // -1说明已经没有位置了。给出最新启一行吧
        if (yy == -1) {
            yy = maxRow + 1;
        }
        // The result uses the same x, y, w and h keys as the layout entries.
        HashMap<String, Object> layoutMap = new HashMap<String, Object>(16);

        layoutMap.put("x", xx);
        layoutMap.put("y", yy);
        layoutMap.put("w", width);
        layoutMap.put("h", height);

        return layoutMap;
    }

    /**
     * Opens bos_card_modifycaption as a modal with the current title text in the groupname
     * parameter. The close callback named ModifyCardCaption is delivered to formPlugin.
     */
    public static void showModifyCaptionForm(IFormView fv, IFormPlugin formPlugin, String cardTitleMapEntryStr) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_card_modifycaption");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        fsp.setCloseCallBack(new CloseCallBack(formPlugin, "ModifyCardCaption"));
        fsp.setCustomParam("groupname", cardTitleMapEntryStr);
        fv.showForm(fsp);
    }

    public static QFilter getCustomFilter(Log logger, IPageCache iPageCache,
        IFormView formView, IDataModel dataModel, String filterClass, List<QFilter> pSchemaFilter,
        Map<String, String> pCardMap) {
        // Instantiates filterClass by reflection, which needs a public no-argument constructor, an
        // ICardCustomFilter implementation and a public getCustomFilter method. Before
        // getCustomFilter is invoked, the instance receives the schema filters, the card config
        // when it is not empty, the page cache, the view and the model. Any failure is logged. The
        // method then falls back to the schema filters joined by getQFilterFromFilters, as it does
        // when filterClass is empty or no filter comes back.
        QFilter customFilter = null;
        if (StringUtils.isNotEmpty(filterClass)) {
            Class<?> cls;
            try {
                cls = Class.forName(filterClass);
                Method mtd = cls.getMethod("getCustomFilter");
                ICardCustomFilter cardCustomFilter = (ICardCustomFilter) cls.newInstance();
                // isReplaceSchemaFilter is read before any setter runs, so its answer cannot
                // depend on the values set below.
                boolean isReplaceSchemaFilter = cardCustomFilter.isReplaceSchemaFilter();
                if (pSchemaFilter != null) {
                    cardCustomFilter.setSchemaFilter(pSchemaFilter);
                }
                if (pCardMap != null && pCardMap.size() > 0) {
                    cardCustomFilter.setConfigMap(pCardMap);
                }
                cardCustomFilter.setPageCache(iPageCache);
                cardCustomFilter.setFormView(formView);
                cardCustomFilter.setDataModel(dataModel);
                customFilter = (QFilter) mtd.invoke(cardCustomFilter);

                if (!isReplaceSchemaFilter) {
                    // Unless the class replaces the schema filters, its result is ANDed with all
                    // of them joined into one filter. A null result makes this throw, which the
                    // catch turns into the fallback.
                    customFilter = customFilter.and(CardUtils.getQFilterFromFilters(pSchemaFilter));
                }
            } catch (Exception e) {
                logger.info("卡片自定义过滤类反射调用失败：" + e.getLocalizedMessage(), e);
            }
        }
        if (customFilter == null) {
            return CardUtils.getQFilterFromFilters(pSchemaFilter);
        }
        return customFilter;
    }

    public static List<QFilter> getCustomQFilterList(Log logger, IPageCache iPageCache,
        IFormView formView, IDataModel dataModel, String filterClass, List<QFilter> pSchemaFilter,
        Map<String, String> pCardMap) {
        // Follows the same reflection path but calls getCustomFilterList. When the schema filters
        // are not replaced, their AND is appended as one more list element, and a new list is
        // started if the class returned null. Unlike getCustomFilter there is no fallback: an
        // empty filterClass or any failure returns null.
        List<QFilter> customFilters = null;
        if (StringUtils.isNotEmpty(filterClass)) {
            Class<?> cls;
            try {
                cls = Class.forName(filterClass);
                Method mtd = cls.getMethod("getCustomFilterList");
                ICardCustomFilter cardCustomFilter = (ICardCustomFilter) cls.newInstance();
                boolean isReplaceSchemaFilter = cardCustomFilter.isReplaceSchemaFilter();
                if (pSchemaFilter != null) {
                    cardCustomFilter.setSchemaFilter(pSchemaFilter);
                }
                if (pCardMap != null && pCardMap.size() > 0) {
                    cardCustomFilter.setConfigMap(pCardMap);
                }
                cardCustomFilter.setPageCache(iPageCache);
                cardCustomFilter.setFormView(formView);
                cardCustomFilter.setDataModel(dataModel);
                customFilters = (List<QFilter>) mtd.invoke(cardCustomFilter);

                if (!isReplaceSchemaFilter) {
                    if (customFilters == null) {
                        customFilters = new ArrayList<QFilter>();
                    }
                    customFilters.add(CardUtils.getQFilterFromFilters(pSchemaFilter));
                }
            } catch (Exception e) {
                logger.info("卡片自定义过滤类反射调用失败：" + e.getLocalizedMessage(), e);
            }
        }
        return customFilters;
    }

    /**
     * 获取菜单的数据是否隔离组织，运营定制菜单有用 单据列表可以不传
     *
     * @param menuId
     */
    public static boolean getIsolationOrg(String appNum, String menuId) {
        // Defaults to true. With a menu id, only an IsolationOrg value of exactly false in the
        // menu's params turns isolation off, and an unknown menu keeps true. Without a menu id, an
        // app marked for all users turns it off.
        boolean isolationOrg = true;
        if (StringUtils.isNotEmpty(menuId)) {
            AppMenuInfo menuInfo = AppMetadataCache.getAppMenuInfo(appNum, menuId);
            if (menuInfo == null) {
                return isolationOrg;
            }
            String params = menuInfo.getParams();
            if (StringUtils.isNotEmpty(params)) {
                // The params text must be a JSON object, and both the key and the false value are
                // matched case-sensitively.
                JSONObject jsonObj = JSON.parseObject(params);
                String strIsolationOrg = jsonObj.getString("IsolationOrg");
                String falseStr = "false";
                if (falseStr.equals(strIsolationOrg)) {
                    isolationOrg = false;
                }
            }
        } else if (StringUtils.isNotEmpty(appNum)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
            // Without a menu id, the app must exist in the metadata cache, because getAppInfo's
            // result is used without a null check.
            boolean isAllUserApp = appInfo.isAllUserApp();
            if (isAllUserApp) {
                isolationOrg = false;
            }
        }
        return isolationOrg;
    }

    /**
     * 通过表单id获取其实体
     *
     * @param formNum
     */
    public static String getEntityNumByFormNum(String formNum) {
        // Falls back to the form number itself when the form config has no entity type, or only
        // the literal value empty.
        String entityNumber = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        String empty = "empty";
        if (StringUtils.isEmpty(entityNumber) || empty.equals(entityNumber)) {
            entityNumber = formNum;
        }
        return entityNumber;
    }

    /**
     * 指标单据合计值统计
     *
     * @param cardMap 指标卡片配置内容
     */
    @Deprecated
    public String getBillSum(Map<String, String> cardMap) {
        // Passes a refresh flag of true and gives null when no view, cache or model was supplied.
        CountRst countRst = getBillCountRst(cardMap, Boolean.TRUE, CardCountType.SUM);
        if (countRst != null) {
            return countRst.getCount();
        }
        return null;
    }

    /**
     * 指标单据合计值统计
     *
     * @param cardMap 指标卡片配置内容
     */
    @Deprecated
    public CountRst getBillSumtWithCache(Map<String, String> cardMap, Boolean isRefresh) {
        CountRst countRst = getBillCountRst(cardMap, isRefresh, CardCountType.SUM);
        return countRst;
    }

    /**
     * 指标单据统计
     *
     * @param cardMap 指标卡片配置内容
     */
    @Deprecated
    public String getBillCount(Map<String, String> cardMap) {
        CountRst countRst = getBillCountRst(cardMap, Boolean.TRUE, CardCountType.COUNT);
        if (countRst != null) {
            return countRst.getCount();
        }
        return null;
    }

    /**
     * All three instance fields must be set, which only the four-argument constructor does;
     * otherwise the method returns null. The counting is delegated to a new BillCountCardUtils
     * built from those fields.
     */
    private CountRst getBillCountRst(Map<String, String> cardMap, Boolean isRefresh, CardCountType cardCountType) {
        if (iFormView == null || iPageCache == null || iDataModel == null) {
            return null;
        }
        BillCountCardUtils billCountCardUtils = new BillCountCardUtils(iFormView, iPageCache,
            iDataModel, log);
        CountRst countRst = billCountCardUtils.getBillCountWithCache(cardMap, isRefresh, cardCountType);
        return countRst;
    }

    /**
     * 指标单据统计
     *
     * @param cardMap   指标卡片配置内容
     * @param isRefresh 是否需要刷新缓存
     */
    @Deprecated
    public CountRst getBillCountWithCache(Map<String, String> cardMap, Boolean isRefresh) {
        return getBillCountRst(cardMap, isRefresh, CardCountType.COUNT);
    }

    /**
     * 判断是否存在该过滤方案记录
     *
     * @param schemeId 过滤方案ID
     */
    public static boolean isHaveSchemeRecord(String schemeId) {
        // Counts T_BAS_FILTERSCHEME rows with the given FSCHEMEID on the basedata route. The
        // handler returns true only when the first column of the first row is positive.
        SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FSCHEMEID", 12, schemeId)};
        String sql = "SELECT COUNT(1) FROM T_BAS_FILTERSCHEME T1 WHERE T1.FSCHEMEID =?";
        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next() && rs.getInt(1) > 0) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
        };
        boolean isHaveRecord = DB.query(DBRoute.basedata, sql, params, action);
        return isHaveRecord;
    }

    /**
     * Joins the non-null filters with and, starting from a copy of the first one, so the list's
     * own first element is not the one that gets extended. Returns null when the list holds no
     * non-null filter; the list itself must not be null.
     */
    public static QFilter getQFilterFromFilters(List<QFilter> pFilters) {
        QFilter resultFilter = null;

        for (QFilter qf : pFilters) {
            if (qf == null) {
                continue;
            }
            if (resultFilter == null) {
                resultFilter = qf.copy();
            } else {
                resultFilter = resultFilter.and(qf);
            }
        }
        return resultFilter;
    }

    public static String getMainViewFormId(IFormView fv) {
        // A view with no main view, or a main view with no entity id, is treated as opened from
        // the main console and gets pc_main_console.
        IFormView mainView = fv.getMainView();
        String mainPageFormId = null;
        // 如果为空，说明本来就是MainPage页面打开的
        if (mainView == null) {
            mainPageFormId = "pc_main_console";
        } else {
            mainPageFormId = mainView.getEntityId();
            if (StringUtils.isEmpty(mainPageFormId)) {
                mainPageFormId = "pc_main_console";
            }
        }
        return mainPageFormId;
    }

    public static boolean isMainPage(IFormView mainFormView) {
        // A view counts as the main page when its own entity id equals the main view's form id,
        // including the pc_main_console fallback.
        String entityId = mainFormView.getEntityId();
        String mainPageFormId = getMainViewFormId(mainFormView);
        return mainPageFormId.equals(entityId);
    }

    public static boolean isAppPage(IFormView formView) {
        String entityNum = formView.getEntityId();
        // A view with no app id is never an app page. Otherwise it is one when its entity id
        // equals the home form number of that app, so the app must be known to the metadata cache.
        String appNum = formView.getFormShowParameter().getAppId();
        if (appNum == null) {
            return false;
        }
        String homePageNum = AppMetadataCache.getAppInfo(appNum).getHomeNum();
        return entityNum.equals(homePageNum);
    }

    public static boolean isCustomMainPage(IPageCache pPageCache) {
        // Reads a flag from the page cache. Only the value true, in any letter case, counts, so a
        // missing key gives false.
        String isCustomMainPage = pPageCache.get("pgCache_IsCustomMainPage");
        String trueStr = "true";
        return trueStr.equalsIgnoreCase(isCustomMainPage);
    }

    /**
     * 当前页面类型，主页、应用首页，还是自定义页
     *
     * @param curFormView
     */
    public static String getPageType(IFormView curFormView) {
        // Checks run in a fixed order, so a form that is both the main page and an app home page
        // is reported as main; anything else is custom.
        String pageType = null;
        if (isMainPage(curFormView)) {
            pageType = PAGETYPE_MAINPAGE;
        } else if (isAppPage(curFormView)) {
            pageType = PAGETYPE_APP;
        } else {
            pageType = PAGETYPE_CUSTOM;
        }
        return pageType;
    }

    /**
     * 将MapEntry字符串解析为LocaleString
     *
     * @param mapEntryStr 形如：[zh_CN=一年,en_US=1 year]
     */
    public static LocaleString getLocaleStrFromMapEntryStr(String mapEntryStr) {
        // Parses the text between the first [ and the first ] into language=value pairs split on
        // commas. Keys and values are trimmed, and each value is everything after the first =. For
        // example, [zh_CN=a, en_US=b=c] gives zh_CN a and en_US b=c. Entries with no = or nothing
        // after it are dropped, and missing brackets or empty content give null.
        if (StringUtils.isEmpty(mapEntryStr)) {
            return null;
        }
        int leftStartIdx = mapEntryStr.indexOf("[");
        int rightStartIdx = mapEntryStr.indexOf("]");
        if (leftStartIdx == -1 || rightStartIdx == -1) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>(16);

        String entryContentStr = mapEntryStr.substring(leftStartIdx + 1, rightStartIdx);
        if (StringUtils.isEmpty(entryContentStr)) {
            return null;
        }
        String[] entryMapArr = entryContentStr.split(",");
        for (int i = 0; i < entryMapArr.length; i++) {
            if (StringUtils.isEmpty(entryMapArr[i])) {
                continue;
            }
            String[] keyValueArr = entryMapArr[i].split("=");
            if (keyValueArr == null || keyValueArr.length == 1) {
                continue;
            }
            map.put(keyValueArr[0].trim(), entryMapArr[i].substring(keyValueArr[0].length() + 1).trim());
        }
        LocaleString ls = LocaleString.fromMap(map);
        return ls;
    }

    /**
     * Writes the inverse form, [key=value,key=value] with no spaces, in the locale string's entry
     * order, so getLocaleStrFromMapEntryStr can read it back. Null input gives null, and an empty
     * locale string gives [].
     */
    public static String getMapEntryStrFromLocaleString(LocaleString lstr) {
        String result = null;
        if (lstr == null) {
            return result;
        }
        StringBuilder sb = new StringBuilder("[");
        // Commas go only between entries, so a single entry gives [zh_CN=a].
        int entryCount = lstr.entrySet().size();
        int i = 0;
        for (Entry<String, String> entry : lstr.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key).append("=").append(value);
            if (i != entryCount - 1) {
                sb.append(",");
            }
            i++;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 获取OrmLocaleValue的MapEntry字符串
     *
     * @param olv
     */
    public static String getMapEntryStrFromOrmLocaleValue(OrmLocaleValue olv) {
        // Uses the entry set's own toString. The parser trims keys and values, so any spaces after
        // commas in that text do not matter. olv must not be null.
        String mapEntryStr = olv.entrySet().toString();
        return mapEntryStr;
    }

    /**
     * Returns the id of the first menu of the app whose form id equals entityNum, or null when
     * none does.
     */
    public static String findMenuId(String appNum, String entityNum) {
        List<AppMenuInfo> appMenusInfoByAppId = AppMetadataCache.getAppMenusInfoByAppId(appNum);
        for (AppMenuInfo appMenuInfo : appMenusInfoByAppId) {
            if (entityNum.equals(appMenuInfo.getFormId())) {
                return appMenuInfo.getId();
            }
        }
        return null;
    }

    // 获取Config
    public static Map<String, Object> getDetailConfigMap(Map<String, String> cardInfo) {
        // The config entry may hold JSON text or an already parsed map, despite the String value
        // type. Text is cleaned by convertToPureJson before parsing, empty text gives null, and a
        // map is returned unchanged.
        Object configObj = cardInfo.get(CONFIG);
        Map<String, Object> configMap = null;
        if (configObj instanceof String) {
            String config = (String) configObj;
            if (StringUtils.isEmpty(config)) {
                return null;
            }
            config = CardUtils.convertToPureJson(config);
            configMap = (Map<String, Object>) SerializationUtils.fromJsonString(config, Map.class);
        } else {
            configMap = (Map<String, Object>) configObj;
        }
        return configMap;
    }

    public static List<Long> getShareSchemeIds(Long userId, IFormView view) {
        String pageType = getPageType(view);
        // Resolves the page type once and logs how long the whole share lookup took.
        long start = System.currentTimeMillis();
        List<Long> shareSchemeIds = getShareSchemeIds(userId, view, pageType);
        log.info("getShareSchemeIds cost:" + (System.currentTimeMillis() - start));
        return shareSchemeIds;
    }

    @Deprecated
    public static void removeShareIdsCache(String appId) {
    }

    /**
     * Collects the scheme ids shared with the user through groups, departments, direct user
     * assignment, roles and user types, skipping null lists. The group and org lookups derive the
     * page type from the view again, while the other three use pageType. Duplicates are removed
     * and ids are sorted largest first, so [5, 9, 5, 3] becomes [9, 5, 3].
     */
    public static List<Long> getShareSchemeIds(Long userId, IFormView view, String pageType) {
        List<Long> groupSchemeIds = getGroupSchemeIds(userId, view);

        List<Long> orgSchemeIds = getOrgSchemeIds(userId, view);

        List<Long> userSchemeIds = getUserSchemeIds(userId, pageType, view);

        List<Long> roleSchemeIds = getRoleSchemeIds(userId, pageType, view);

        List<Long> usertypeSchemeIds = getUserTypeSchemeIds(userId, pageType, view);

        List<Long> allShareSchemeIds = new ArrayList<Long>(10);
        if (groupSchemeIds != null) {
            allShareSchemeIds.addAll(groupSchemeIds);
        }
        if (orgSchemeIds != null) {
            allShareSchemeIds.addAll(orgSchemeIds);
        }
        if (userSchemeIds != null) {
            allShareSchemeIds.addAll(userSchemeIds);
        }
        if (roleSchemeIds != null) {
            allShareSchemeIds.addAll(roleSchemeIds);
        }
        if (usertypeSchemeIds != null) {
            allShareSchemeIds.addAll(usertypeSchemeIds);
        }
        // 保证ID信息唯一性，并按ID倒序排序
        return allShareSchemeIds.stream().distinct().sorted(Comparator.comparing(Long::longValue).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Matches user-type scheme relations against the user's types. A user with no types returns an
     * empty list without querying.
     */
    private static List<Long> getUserTypeSchemeIds(Long userId, String pageType, IFormView view) {
        List<QFilter> qFilters = CardUtils.initBaseFilter(pageType, view);
        // 获取用户类型过滤
        List<Long> userTypes = getUserTypeByUserid(userId);
        if (userTypes == null || userTypes.isEmpty()) {
            return Collections.emptyList();
        }
        // QCP.in matches relations whose usertypes include any of the user's types.
        qFilters.add(new QFilter("usertypes", QCP.in, userTypes));
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache(
            UserTypeSchemeRel.MAIN_ENTITY_TYPE, "scheme", qFilters.toArray(new QFilter[0]), ID_DESC);
        // Several relation rows can point to the same scheme, so the ids are deduplicated.
        List<Long> schemeId = schemes.values().stream().map(v -> v.getLong("scheme_id")).distinct()
            .collect(Collectors.toList());
        return schemeId;
    }

    /**
     * Reads the user's usertypes collection and keeps the primary key of each referenced type. A
     * missing user or an empty collection gives an empty list.
     */
    private static List<Long> getUserTypeByUserid(Long userId) {
        DynamicObject load = BusinessDataServiceHelper.loadSingleFromCache(userId,
            "bos_user", "usertypes");
        if (load == null) {
            return Collections.emptyList();
        }
        DynamicObjectCollection usertypes = (DynamicObjectCollection) load.get("usertypes");
        if (usertypes == null || usertypes.isEmpty()) {
            return Collections.emptyList();
        }
        return usertypes.stream().map(CardUtils::getPkIdFromUserType).filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    private static Long getPkIdFromUserType(DynamicObject data) {
        if (data == null) {
            return null;
        }
        // Each row of the collection points to its type through fbasedataid. Rows without it give
        // null, which the nonNull filter drops, and the cast requires a Long primary key.
        DynamicObject userTypeData = (DynamicObject) data.get("fbasedataid");
        if (userTypeData == null) {
            return null;
        }
        return (Long) userTypeData.getPkValue();
    }

    /**
     * An empty role set returns an empty list at once. Otherwise the method reads relations whose
     * roles include any of the user's roles, using the same base filters as the other share
     * lookups.
     */
    private static List<Long> getRoleSchemeIds(Long userId, String pageType, IFormView view) {
        List<QFilter> qFilters = CardUtils.initBaseFilter(pageType, view);

        // 获取用户角色
        Set<String> roleIds = PermissionServiceHelper.getRolesByUser(userId);
        if (roleIds == null || roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        qFilters.add(new QFilter("roles", QCP.in, roleIds));
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache(
            RoleSchemeRel.MAIN_ENTITY_TYPE, "scheme", qFilters.toArray(new QFilter[0]), ID_DESC);
        List<Long> schemeId = schemes.values().stream().map(v -> v.getLong("scheme_id")).distinct()
            .collect(Collectors.toList());
        return schemeId;
    }

    private static List<Long> getUserSchemeIds(Long userId, String pageType, IFormView view) {
        List<QFilter> qfList = initBaseFilter(pageType, view);
        // Direct assignments match on the relation's user property, on top of the common scheme
        // filters.
        qfList.add(new QFilter(UserSchemeRel.PROP_USER, QCP.equals, userId));
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache(UserSchemeRel.MAIN_ENTITY_TYPE,
            "scheme", qfList.toArray(new QFilter[0]), ID_DESC);
        List<Long> schemeId = schemes.values().stream().map(v -> v.getLong("scheme_id")).distinct()
            .collect(Collectors.toList());
        return schemeId;
    }

    /**
     * Builds the common filters on the referenced scheme: the given page type, the group scheme
     * type, the enabled flag, and the business app for app pages or the form number for custom
     * pages. It then adds the multi-org value. Each call returns a new list that callers extend
     * with their own filter.
     */
    private static List<QFilter> initBaseFilter(String pageType, IFormView view) {
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter(SCHEME + "pagetype", QCP.equals, pageType));
        qfList.add(new QFilter(SCHEME + "schemetype", QCP.equals, SchemeType.GroupScheme.getValue()));
        qfList.add(new QFilter(SCHEME + "enable", QCP.equals, "1"));
        if (PAGETYPE_APP.equals(pageType)) {
            String bizAppId = getAppIdFromView(view);
            qfList.add(new QFilter(SCHEME + "bizapp", QCP.equals, bizAppId));
        } else if (PAGETYPE_CUSTOM.equals(pageType)) {
            String formNum = view.getEntityId();
            qfList.add(new QFilter(SCHEME + "formnum", QCP.equals, formNum));
        }
        // 加上多组织维度
        String modeType = CardUtils.convertModeType();
        QFilter isMultiOrgFilter = new QFilter(SCHEME + "ismultiorg", QCP.equals, modeType);
        qfList.add(isMultiOrgFilter);
        return qfList;
    }

    /**
     * Looks up the user's groups in portal_group_user_rel, then reads group scheme relations for
     * the current page and mode. Returns null rather than an empty list when nothing matches;
     * getShareSchemeIds skips null lists.
     */
    public static List<Long> getGroupSchemeIds(Long userId, IFormView view) {
        // 查询人员所属组
        Map<Object, DynamicObject> groupUsers =
            BusinessDataServiceHelper.loadFromCache("portal_group_user_rel",
                "group", new QFilter[] {new QFilter("user", QCP.equals, userId)});

        String pageType = getPageType(view);
        List<QFilter> qfList = new ArrayList<QFilter>();
        // 读取protal_scheme_group_rel数据
        // 加入当前用户的方案
        QFilter groupUserFilter = new QFilter(SCHEME + "creator", QCP.equals, userId);
        if (groupUsers != null && groupUsers.size() > 0) {
            List<Long> groupIds = new ArrayList<Long>(groupUsers.size());
            for (DynamicObject group : groupUsers.values()) {
                groupIds.add(group.getLong("group_id"));
            }
            groupUserFilter.or(new QFilter("group", QCP.in, groupIds));
        }
        qfList.add(groupUserFilter);
        qfList.add(new QFilter(SCHEME + "pagetype", QCP.equals, pageType));
        qfList.add(new QFilter(SCHEME + "schemetype", QCP.equals, SchemeType.GroupScheme.getValue()));
        qfList.add(new QFilter(SCHEME + "enable", QCP.equals, "1"));
        if (PAGETYPE_APP.equals(pageType)) {
            String bizAppId = getAppIdFromView(view);
            qfList.add(new QFilter(SCHEME + "bizapp", QCP.equals, bizAppId));
        } else if (PAGETYPE_CUSTOM.equals(pageType)) {
            String formNum = view.getEntityId();
            qfList.add(new QFilter(SCHEME + "formnum", QCP.equals, formNum));
        }
        // 加上多组织维度
        String modeType = CardUtils.convertModeType();
        QFilter isMultiOrgFilter = new QFilter(SCHEME + "ismultiorg", QCP.equals, modeType);
        qfList.add(isMultiOrgFilter);
        Map<Object, DynamicObject> schemeGroups = BusinessDataServiceHelper.loadFromCache(CardUtils.PROTAL_SCHEME_GROUP_REL,
                    "scheme", qfList.toArray(new QFilter[0]), ID_DESC);
        if (schemeGroups != null && schemeGroups.size() > 0) {
            List<Long> resultList = new ArrayList<Long>(schemeGroups.size());
            for (DynamicObject schemeGroup : schemeGroups.values()) {
                resultList.add(schemeGroup.getLong("scheme_id"));
            }
            return resultList;
        }
        return null;
    }

    /**
     * Uses the departments from getOrgIds and returns null when there are none. Otherwise it
     * queries bos_orgmainpage_rel with the same page, app or form, and mode filters as the group
     * lookup, and returns null when no relation matches.
     */
    public static List<Long> getOrgSchemeIds(Long userId, IFormView view) {
        List<Long> orgIds = getOrgIds(userId);
        if (CollectionUtils.isEmpty(orgIds)) {
            return null;
        }
        // 读取组织授权方案
        String pageType = getPageType(view);
        List<QFilter> qfList = new ArrayList<QFilter>();
        qfList.add(new QFilter("org", "in", orgIds));
        qfList.add(new QFilter(SCHEME + "pagetype", QCP.equals, pageType));
        qfList.add(new QFilter(SCHEME + "schemetype", QCP.equals, SchemeType.GroupScheme.getValue()));
        qfList.add(new QFilter(SCHEME + "enable", QCP.equals, "1"));
        if (PAGETYPE_APP.equals(pageType)) {
            String bizAppId = getAppIdFromView(view);
            qfList.add(new QFilter(SCHEME + "bizapp", QCP.equals, bizAppId));
        } else if (PAGETYPE_CUSTOM.equals(pageType)) {
            String formNum = view.getEntityId();
            qfList.add(new QFilter(SCHEME + "formnum", QCP.equals, formNum));
        }
        // 加上多组织维度
        String modeType = CardUtils.convertModeType();
        QFilter isMultiOrgFilter = new QFilter(SCHEME + "ismultiorg", QCP.equals, modeType);
        qfList.add(isMultiOrgFilter);
        Map<Object, DynamicObject> schemeGroups = BusinessDataServiceHelper.loadFromCache("bos_orgmainpage_rel",
            "scheme", qfList.toArray(new QFilter[0]), ID_DESC);
        List<Long> resultList = new ArrayList<Long>();
        if (schemeGroups != null && schemeGroups.size() > 0) {
            for (DynamicObject schemeGroup : schemeGroups.values()) {
                resultList.add(schemeGroup.getLong("scheme_id"));
            }
            return resultList;
        }
        return null;
    }

    /**
     * Collects the department of every post row of the enabled user with this id. A disabled or
     * missing user gives null, and a user with several posts can contribute the same department
     * more than once. A non-numeric department key raises NumberFormatException, which is logged
     * and also yields null.
     */
    public static List<Long> getOrgIds(Long userId) {
        try {
            List<Long> orgIds = new ArrayList<Long>(5);
            String selectFields = "id, ispartjob, dpt, position,entryentity";
            QFilter idFilter = new QFilter("id", "=", userId);
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter[] filters = new QFilter[] {idFilter, enableFilter};
            // 读取数据
            Map<Object, DynamicObject> userMap =
                BusinessDataServiceHelper.loadFromCache("bos_user", selectFields, filters);
            if (userMap == null || userMap.isEmpty()) {
                return null;
            }
            for (DynamicObject userObj : userMap.values()) {
                // 获取用户所有任职记录中的部门id
                DynamicObjectCollection entryCol = userObj.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryCol) {
                    DynamicObject dpt = (DynamicObject) entry.get("dpt");
                    if (dpt != null) {
                        orgIds.add(Long.parseLong(dpt.getPkValue().toString()));
                    }
                }
            }
            return orgIds;
        } catch (NumberFormatException e) {
            log.info("获取人员组织异常：", e);
        }
        return null;
    }

    /**
     * Takes the largest id among all shared schemes, since getShareSchemeIds sorts descending;
     * returns null when there is none.
     */
    public static Long getGroupSchemeId(Long userId, IFormView view) {
        List<Long> groupSchemeIds = getShareSchemeIds(userId, view);
        if (groupSchemeIds != null && !groupSchemeIds.isEmpty()) {
            return groupSchemeIds.get(0);
        }
        return null;
    }

    /**
     * Replaces each backslash-quote pair with a plain quote, and repeats while any pair remains,
     * so text escaped more than once is fully unescaped. layout must not be null.
     */
    public static String replaceBackSlach(String layout) {
        String splitStr = "\\\"";
        while (layout.contains(splitStr)) {
            layout = layout.replaceAll("\\\\\"", "\"");
        }
        return layout;
    }

    /**
     * 保存主页布局数据
     *
     * @param layout           布局字段，格式[{"cardid":"id","x":0,"y":0,"w":6,"h":1,"i":"24e99e67-483c-49ae-bb86-a3c70a93418b","moved":false,"static":false},
     *                         {"cardid":"id","x":0,"y":0,"w":6,"h":1,"i":"24e99e67-483c-49ae-bb86-a3c70a93418b","moved":false,"static":false}]
     * @return 方案ID
     */
    private Long saveMainPageLayout(SchemeType schemeType, String layout, Long curSchemeId,
        DynamicObject saveAsSchemeObj) {
        // Finds or creates the portal_scheme row that the layout goes into and returns its id. The
        // multi-org value from convertModeType is part of every lookup and delete here, so a
        // scheme saved under one mode value is not matched under another.
        ORM orm = ORM.create();
        Long userId = RequestContext.get().getCurrUserId();
        String appNum = iFormView.getFormShowParameter().getAppId();
        // When the view has an app number, it must be known to the metadata cache so it can be
        // turned into the business app id used by filters and new rows.
        String appId = appNum == null ? null : AppMetadataCache.getAppInfo(appNum).getId();
        String formNum = iFormView.getEntityId();
        String pageType = getPageType(iFormView);

        DynamicObject queryScheme = null;
        // 保存多组织维度
        String modeType = CardUtils.convertModeType();
        QFilter isMultiOrgDelFilter = new QFilter("mainpagelayout.ismultiorg", QCP.equals, modeType);
        QFilter isMultiOrgQueryFilter = new QFilter("ismultiorg", QCP.equals, modeType);

        String selFields = "id,layout,user,modifier,modifytime,number,name,enable,isedit,ismultiorg"; // enable是否使用启用标记
        List<QFilter> delQfList = new ArrayList<QFilter>();
        List<QFilter> queryQfList = new ArrayList<QFilter>();
        List<QFilter> finalDelQfList_MultiOrg = new ArrayList<QFilter>();
        List<QFilter> finalQueryQfList_MultiOrg = new ArrayList<QFilter>();
        // Without a current scheme, only default and user schemes look for an existing row to
        // reuse. They match on the enabled flag, page type, app or form, and scheme type, and user
        // schemes also on creator. A group scheme goes straight on to create a new row from
        // saveAsSchemeObj.
        if (curSchemeId == null) {
            if (schemeType == SchemeType.SysDefScheme || schemeType == SchemeType.UserScheme) {
                delQfList.add(new QFilter("mainpagelayout.enable", QCP.equals, true));
                delQfList.add(new QFilter("mainpagelayout.pagetype", QCP.equals, pageType));
                queryQfList.add(new QFilter("enable", QCP.equals, true));
                queryQfList.add(new QFilter("pagetype", QCP.equals, pageType));
                if (CardUtils.PAGETYPE_APP.equals(pageType)) {
                    delQfList.add(new QFilter("mainpagelayout.bizapp", QCP.equals, appId));
                    queryQfList.add(new QFilter("bizapp", QCP.equals, appId));
                } else if (CardUtils.PAGETYPE_CUSTOM.equals(pageType)) {
                    delQfList.add(new QFilter("mainpagelayout.formnum", QCP.equals, formNum));
                    queryQfList.add(new QFilter("formnum", QCP.equals, formNum));
                }

                if (schemeType == SchemeType.SysDefScheme) {
                    delQfList.add(new QFilter("mainpagelayout.schemetype", QCP.equals, SchemeType.SysDefScheme.getValue()));
                    queryQfList.add(new QFilter("schemetype", QCP.equals, SchemeType.SysDefScheme.getValue()));
                } else if (schemeType == SchemeType.UserScheme) {
                    // 删除当前用户个性方案布局下的卡片布局
                    delQfList.add(new QFilter("mainpagelayout.schemetype", QCP.equals, SchemeType.UserScheme.getValue()));
                    delQfList.add(new QFilter("mainpagelayout.creator", QCP.equals, userId));
                    queryQfList.add(new QFilter("schemetype", QCP.equals, SchemeType.UserScheme.getValue()));
                    queryQfList.add(new QFilter("creator", QCP.equals, userId));
                }
                finalDelQfList_MultiOrg.addAll(delQfList);
                finalDelQfList_MultiOrg.add(isMultiOrgDelFilter);

                finalQueryQfList_MultiOrg.addAll(queryQfList);
                finalQueryQfList_MultiOrg.add(isMultiOrgQueryFilter);

                queryScheme =
                    BusinessDataServiceHelper.loadSingleFromCache("portal_scheme", selFields,
                        finalQueryQfList_MultiOrg.toArray(new QFilter[0]));
                // 存在旧数据进行清理卡片的静态布局
                if (queryScheme != null) {
                    // The card configs deleted here are those of every layout matching the same
                    // conditions, not only the row just found.
                    DeleteServiceHelper.delete("bos_mainpagecardconfig",
                        finalDelQfList_MultiOrg.toArray(new QFilter[0]));
                }
            }
        } else {
            // With a current scheme id, the row is reloaded by id and mode value, and its card
            // configs are deleted when it exists, before the new ones are written.
            delQfList.add(isMultiOrgDelFilter);
            queryQfList.add(isMultiOrgQueryFilter);
            queryQfList.add(new QFilter("id", QCP.equals, curSchemeId));
            queryScheme =
                BusinessDataServiceHelper.loadSingleFromCache("portal_scheme", selFields,
                    queryQfList.toArray(new QFilter[0]));
            if (queryScheme != null) {
                delQfList.add(new QFilter("mainpagelayout", QCP.equals, curSchemeId));
                DeleteServiceHelper.delete("bos_mainpagecardconfig",
                    delQfList.toArray(new QFilter[0]));
            }
        }
        // 缓存问题被删除导致的
        if (schemeType == SchemeType.GroupScheme && curSchemeId != null && queryScheme == null) {
            // A group scheme id that no longer resolves is an error rather than a reason to create
            // a new scheme; default and user schemes with a stale id fall through and get a new
            // row.
            throw new KDBizException(
                ResManager.loadKDString("数据库查找不到当前方案ID，可能缓存有问题，请尝试刷新页面。", "CardUtils_5", BOS_PORTAL_PLUGIN, new Object[0]));

        }
        if (queryScheme == null) {
            // A new row records the mode value, creator, page type and creation time. App pages
            // also store the business app id and custom pages the form number.
            queryScheme = BusinessDataServiceHelper.newDynamicObject("portal_scheme");
            queryScheme.set("ismultiorg", modeType);
            queryScheme.set("creator", userId);
            queryScheme.set("pagetype", pageType);
            queryScheme.set("createtime", new Date());
            // Default and user schemes start editable. A new group scheme copies isedit, number
            // and, further down, name from saveAsSchemeObj, so that object must be given in that
            // case.
            if (schemeType == SchemeType.SysDefScheme) {
                queryScheme.set("schemetype", SchemeType.SysDefScheme.getValue());
                // 默认的方案都是可编辑的
                queryScheme.set("isedit", "1");
            } else if (schemeType == SchemeType.GroupScheme) {
                // 只要是新增的分组方案
                queryScheme.set("schemetype", SchemeType.GroupScheme.getValue());
                // 沿用另存对象的可编辑状态
                queryScheme.set("isedit", saveAsSchemeObj.getBoolean("isedit"));
                // 方案编码也要赋值
                queryScheme.set("number", saveAsSchemeObj.getString("number"));
            } else {
                queryScheme.set("schemetype", SchemeType.UserScheme.getValue());
                queryScheme.set("isedit", "1");
            }

            if (CardUtils.PAGETYPE_APP.equals(pageType)) {
                queryScheme.set("bizapp", appId);
            }
            if (CardUtils.PAGETYPE_CUSTOM.equals(pageType)) {
                queryScheme.set("formnum", formNum);
            }
            // The scheme's user field is set to 0; lookups of user schemes filter on creator
            // instead.
            queryScheme.set("user", Long.valueOf("0"));
            // A number copied from saveAsSchemeObj is kept. Otherwise the code rule for
            // portal_scheme is tried, and if it yields nothing, a newly generated long id becomes
            // the number.
            if (StringUtils.isEmpty(queryScheme.getString("number"))) {
                String schemeNum = CodeRuleServiceHelper.getNumber("portal_scheme", queryScheme, null);
                if (StringUtils.isEmpty(schemeNum)) {
                    Long lnum = orm.genLongId("portal_scheme");
                    schemeNum = Long.toString(lnum);
                }
                queryScheme.set("number", schemeNum);
            }
            String pageTypeName = "";
            if (CardUtils.PAGETYPE_APP.equals(pageType)) {
                pageTypeName = ResManager.loadKDString("应用首页", "CardUtils_6", BOS_PORTAL_PLUGIN, new Object[0]);
            } else if (CardUtils.PAGETYPE_MAINPAGE.equals(pageType)) {
                pageTypeName = ResManager.loadKDString("系统首页", "CardUtils_7", BOS_PORTAL_PLUGIN, new Object[0]);
            } else if (CardUtils.PAGETYPE_CUSTOM.equals(pageType)) {
                pageTypeName = ResManager.loadKDString("自定义栅格布局", "CardUtils_8", BOS_PORTAL_PLUGIN, new Object[0]);
            }

            String userName = "";
            if (schemeType == SchemeType.UserScheme) {
                // User schemes embed the current user's name, taken from the name entry of the
                // user info map.
                Map<String, Object> userInfoByID = UserServiceHelper.getUserInfoByID(userId.longValue());
                userName = userInfoByID.get("name") + "";
            }
            String schemeName = null;
            String appName = "";
            if (StringUtils.isNotEmpty(appId)) {
                appName = AppMetadataCache.getAppInfo(appNum).getName().getLocaleValue();
            }

            // 预留一点数据库字段长度范围，根据方案类型加后缀
            if (appName.length() > 40) {
                appName = appName.substring(0, 40);
            }
            if (schemeType == SchemeType.SysDefScheme) {
                schemeName =
                    String.format(ResManager.loadKDString("%1$s%2$s默认方案", "CardUtils_10", BOS_PORTAL_PLUGIN, new Object[0]),
                        appName, pageTypeName);
            } else if (schemeType == SchemeType.GroupScheme) {
                schemeName = saveAsSchemeObj.getString("name");
            } else {
                if (userName.length() > 40) {
                    userName = userName.substring(0, 40);
                }
                schemeName =
                    String.format(ResManager.loadKDString("%1$s的%2$s%3$s个性方案", "CardUtils_11", BOS_PORTAL_PLUGIN,
                        new Object[0]), userName, appName, pageTypeName);
            }

            // The generated name is stored under the current language only: zh_CN, zh_TW and en_US
            // keep their own key, and any other language is stored under en_US.
            String langName = RequestContext.get().getLang().name();
            LocaleString scheme = null;
            switch (langName) {
                case ZH_CN:
                    scheme = new LocaleString(ZH_CN, schemeName);
                    break;
                case "zh_TW":
                    scheme = new LocaleString("zh_TW", schemeName);
                    break;
                case EN_US:
                    scheme = new LocaleString(EN_US, schemeName);
                    break;
                default:
                    // 国际化没设定的以英文为准
                    scheme = new LocaleString(EN_US, schemeName);
                    break;
            }

            queryScheme.set("name", scheme);
            queryScheme.set("enable", "1");
            // 保存多组织维度
            queryScheme.set("ismultiorg", modeType);
        } else {
            // An existing row keeps its name, number and type; only the modifier, the modify time
            // and the layout change.
            queryScheme.set("modifier", userId);
            queryScheme.set("modifytime", new Date());
        }
        queryScheme.set("layout", layout);
        SaveServiceHelper.save(new DynamicObject[] {queryScheme});
        // The id is read after saving, so a new row reports the key it was given on save.
        Long schemeId = (Long) queryScheme.getPkValue();
        // For a group scheme saved from saveAsSchemeObj, one relation row is added for each group,
        // org, user, role and user type chosen on that object.
        if (schemeType == SchemeType.GroupScheme) {
            if (saveAsSchemeObj != null) {
                saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("groupids"), schemeId, new GroupSchemeRel());
                saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("orgids"), schemeId, new OrgSchemeRel());
                saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("userids"), schemeId, new UserSchemeRel());
                saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("roleids"), schemeId, new RoleSchemeRel());
                saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("usertypeids"), schemeId, new UserTypeSchemeRel());
            }
        }
        return schemeId;
    }

    /**
     * For each row of the collection, reads the property at index 1 as the referenced object. It
     * then saves a relation row that links that object's primary key, under the field named by
     * type, to the scheme. Existing relations are not removed here.
     */
    private void saveMainPageRel(DynamicObjectCollection usertypeids, Long schemeId, SchemeRel type) {
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject id : usertypeids) {
            DynamicObject groupBean = (DynamicObject) id.get(1);
            DynamicObject schemeGroupRel = BusinessDataServiceHelper.newDynamicObject(type.getEntityName());
            schemeGroupRel.set(type.getFieldName(), groupBean.getPkValue());
            schemeGroupRel.set("scheme", schemeId);
            relations.add(schemeGroupRel);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));

    }

    /**
     * 保存当前主页及所属的卡片配置
     */
    private void saveMainPageAllCardConfig(SchemeType schemeType, Long schemeId, String layout,
        Map<String, String> allCardConfigMap) {
        // Replaces every card config of the scheme. All existing rows are deleted, then one row is
        // added for each card id in the layout that has a non-empty entry in allCardConfigMap.
        // Cards without an entry are left with no config row.
        List<Long> cardIds = CardUtils.getCardIdsFromLayout(layout);
        DeleteServiceHelper.delete("bos_mainpagecardconfig",
            new QFilter[] {new QFilter("mainpagelayout", QCP.equals, schemeId)});
        List<DynamicObject> newDObjs = new ArrayList<DynamicObject>(1);
        for (Long cardId : cardIds) {
            // Config entries are keyed by the card id as text; for example, card 123 reads the key
            // 123.
            String cardConfigStr = allCardConfigMap.get(String.valueOf(cardId));
            if (StringUtils.isEmpty(cardConfigStr)) {
                continue;
            }

            Map<String, String> oneCardConfigMap =
                (Map<String, String>) SerializationUtils.fromJsonString(cardConfigStr, Map.class);
            // cardType decides which title fields replaceSomeCardConfigForLangSave moves into
            // customname below.
            String cardType = oneCardConfigMap.get("cardType");

            boolean isSetDefault = schemeType == SchemeType.SysDefScheme || schemeType == SchemeType.GroupScheme;

            // The config is serialized, cleaned and parsed again so that nested JSON text becomes
            // real objects before titles are pulled out. For example, a value holding {\"a\":1} as
            // text becomes the object {"a":1}.
            String configStr = SerializationUtils.toJsonString(oneCardConfigMap);
            configStr = CardUtils.convertToPureJson(configStr);
            Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(configStr, Map.class);
            // The card title is taken from the config map and stored in the cardtitle column. For
            // indicator cards, the title text goes into customname and a field reference is left
            // in the config.
            LocaleString lsCardTitle = replaceCardTitleConfigForLangSave(configMap);
            LocaleString lsCustomName = replaceSomeCardConfigForLangSave(cardType, configMap);
            configStr = SerializationUtils.toJsonString(configMap);
            // 转化成规范JSON存到库里
            configStr = CardUtils.convertToPureJson(configStr);

            DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("bos_mainpagecardconfig");
            newDObj.set("cardid", cardId);
            // Card configs, like schemes, are written with user 0 and are tied to their scheme
            // through mainpagelayout.
            newDObj.set("user", Long.valueOf("0"));
            newDObj.set("cardtype", cardType);
            newDObj.set("config", configStr);
            newDObj.set("mainpagelayout", schemeId);
            newDObj.set("cardtitle", lsCardTitle);
            newDObj.set("customname", lsCustomName);
            newDObjs.add(newDObj);
        }
        // Saves everything in one call, and only when at least one card produced a row.
        if (newDObjs != null && newDObjs.size() > 0) {
            SaveServiceHelper.save(newDObjs.get(0).getDataEntityType(),
                newDObjs.toArray(new Object[0]));
        }
    }

    private static boolean isBillPreSchema(String entityId, String schemaId) {
        List<FilterScheme> schemeList = FilterServiceHelper.getPreSchemeList(entityId);
        List<String> schemeIdList = new ArrayList<String>();
        if (schemeList != null && schemeList.size() > 0) {
            for (FilterScheme scheme : schemeList) {
                schemeIdList.add(scheme.getId());
            }
            return schemeIdList.contains(schemaId);
        }
        return false;
    }

    /**
     * 保存当前用户的主页布局数据<br>
     * 一次保存两张表：<br>
     * 主页布局表<br>
     * 主页上存在配置的卡片信息<br>
     *
     * @param schemeType       方案类型
     * @param layout           布局字段，格式[{"cardid":"id","x":0,"y":0,"w":6,"h":1,"i":"24e99e67-483c-49ae-bb86-a3c70a93418b","moved":false,"static":false},
     *                         {"cardid":"id","x":0,"y":0,"w":6,"h":1,"i":"24e99e67-483c-49ae-bb86-a3c70a93418b","moved":false,"static":false}]
     * @param allCardConfigMap 所有卡片的配置
     */
    public boolean saveMainPageInfo(SchemeType schemeType, String layout,
        Map<String, String> allCardConfigMap, Long curSchemeId, DynamicObject saveAsObj) {
        // An empty layout is refused before any write. The scheme row is saved first because its
        // id keys the card config rows, and both writes run in one required transaction. Any
        // exception marks the transaction for rollback, is logged, is shown on the view, and makes
        // the method return false.
        if (StringUtils.isEmpty(layout)) {
            return false;
        }
        try (TXHandle txHandle = TX.required()) {
            try {
                // 1、保存主页布局表
                Long schemeId = saveMainPageLayout(schemeType, layout, curSchemeId, saveAsObj);

                // 2、保存卡片配置表
                saveMainPageAllCardConfig(schemeType, schemeId, layout, allCardConfigMap);

                // 3、这边处理缓存,更新当前的方案缓存数据
                iPageCache.put(PGCACHE_CURRENT_SCHEME, String.valueOf(schemeId));
                iPageCache.put(PGCACHE_CURRENT_SCHEME_TYPE, schemeType.getValue());

                // The scheme is reloaded with loadSingle rather than the cache helper, to read its
                // name for the log entry.
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme");
                String schemeName = schemeObj.getString("name");
                // Saving into the same scheme logs a plain save message; creating a new one also
                // logs the scheme type name.
                if (schemeId.equals(curSchemeId)) {
                    PortalLogUtils.addLog("portal_scheme", "2deb950100005dac", "save",
                        new MultiLangEnumBridge("保存", "CardUtils_9", BOS_PORTAL_PLUGIN),
                        new MultiLangEnumBridge("%s保存成功。", "CardUtils_14", BOS_PORTAL_PLUGIN), schemeName);
                } else {
                    PortalLogUtils.addLog("portal_scheme", "2deb950100005dac", "save",
                        new MultiLangEnumBridge("保存", "CardUtils_9", BOS_PORTAL_PLUGIN),
                        new MultiLangEnumBridge("保存%1$s：%2$s。", "CardUtils_15", BOS_PORTAL_PLUGIN),
                        schemeType.getName(), schemeName);
                }

            } catch (Exception e) {
                txHandle.markRollback();
                String errorInfo = ResManager.loadKDString("保存失败:", "CardUtils_16", BOS_PORTAL_PLUGIN, new Object[0]);
                log.info(errorInfo, e);
                iFormView.showErrorNotification(errorInfo + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * 从控件状态中获取布局数据，取不到时使用页面缓存中的布局
     *
     * @param mainPageFormView
     */
    public static String getNewLayout(IFormView mainPageFormView, String gridContainerKey) {
        // Prefers the layout found in the grid control's state under gridContainerKey and mirrors
        // it into the grid layout cache key. When the state has none, it falls back to that cache
        // key. Any exception is logged, and if it happens before the state is read, the result is
        // the empty string.
        String newLayout = "";
        try {
            IPageCache mainPageCache = (IPageCache) mainPageFormView.getService(IPageCache.class);
            String controlstates = mainPageCache.get("controlstates");
            // controlstates holds a JSON object keyed by control key; a missing key, or a state
            // without a layout, leads to the cache fallback.
            JSONObject object = (JSONObject) JSONObject.parse(controlstates);
            newLayout =
                (object != null && object.getJSONObject(gridContainerKey) != null)
                    ? object.getJSONObject(gridContainerKey).getString("layout") : null;
            if (StringUtils.isEmpty(newLayout)) {
                newLayout = mainPageCache.get(PGCACHE_GRID_LAYOUT);
            } else {
                mainPageCache.put(PGCACHE_GRID_LAYOUT, newLayout);
            }
        } catch (Exception e) {
            log.info("getNewLayout: ", e);
        }

        return newLayout;
    }

    public static String getNewLayoutInMainpageCache(IFormView mainPageFormView) {
        IPageCache mainPageCache = (IPageCache) mainPageFormView.getService(IPageCache.class);
        // Reads only the cached copy and never looks at the control state.
        String newLayout = mainPageCache.get(PGCACHE_GRID_LAYOUT);

        return newLayout;
    }

    /**
     * 检测是否具有设置默认布局权限
     *
     * @param userId
     * @return true：具有设置默认方案权限<br>
     *         false：不具有设置默认方案权限
     */
    public static boolean checkHasModifySchemeRight(Long userId) {
        // Asks the permission service for one permission item on bos_portal_setlayout under the
        // DIM_ORG dimension with org 0. Only a result of 1 counts as granted.
        String appIdPortal = "3CB4=UTSOT52";
        String setDefaultLayoutEnittyNum = "bos_portal_setlayout";

        int hasPerm =
            PermissionServiceHelper.checkPermission(userId.longValue(),
                "DIM_ORG", 0L,
                appIdPortal, setDefaultLayoutEnittyNum, "4715a0df000000ac");
        log.info(String.format("checkPermission:%s, userid:%s", hasPerm, userId));
        return hasPerm == 1;
    }

    /**
     * 去掉转义的引号，并把被引号包起来的JSON对象还原，避免反序列化时识别出错
     *
     * @param configStr
     */
    public static String convertToPureJson(String configStr) {
        // First unescapes quotes, then removes any quote directly before { or directly after },
        // turning quoted JSON objects into nested ones. For example, {"c":"{\"a\":1}"} becomes
        // {"c":{"a":1}}.
        configStr = CardUtils.replaceBackSlach(configStr);
        configStr = configStr.replaceAll("\"\\{", "\\{").replaceAll("\\}\"", "\\}");
        return configStr;
    }

    /**
     * 国际化需要单独保存一份的字段替换的地方<br>
     * 1、指标卡片numtitle<br>
     * 2、单据列表config里每个项对应的numtitle<br>
     *
     * @param configMap
     * @return 其它卡片类型返回null，否则返回合并后的国际化标题
     */
    @SuppressWarnings("unchecked")
    private LocaleString replaceSomeCardConfigForLangSave(String cardType, Map<String, Object> configMap) {
        // For bos_card_billstats, the numtitle text is parsed as bracket text, or kept as a zh_CN
        // value when it is not in that form, and is then replaced in the config by f:customname.
        // Card types other than the two handled here return null and leave the map unchanged.
        LocaleString result = null;

        if ("bos_card_billstats".equals(cardType)) {
            // 替换指标对集合字段
            String numtitle = (String) configMap.get(NUMTITLE);

            result = getLocaleStrFromMapEntryStr(numtitle);
            if (result == null) {
                result = new LocaleString(ZH_CN, numtitle);
            }
            // The f:customname placeholder tells replaceSomeCardConfigForLangLoad to read the
            // customname column back into numtitle.
            configMap.put(NUMTITLE, PREFIX_FIELD + "customname");

        } else if ("bos_card_billstats_list".equals(cardType)) {
            // 替换指标对集合字段
            Object detailConfigObj = configMap.get(CONFIG);
            // For bos_card_billstats_list, each item in the nested config is handled the same way,
            // and the item titles are joined per language with commas, in item order. For example,
            // items titled {zh_CN a, en_US b} and {zh_CN c} give zh_CN a,c and en_US b followed by
            // an empty slot.
            Map<String, String> detailConfigMap = null;
            if (detailConfigObj instanceof Map) {
                detailConfigMap = (Map<String, String>) detailConfigObj;
            } else if (detailConfigObj instanceof String) {
                detailConfigMap =
                    (Map<String, String>) SerializationUtils.fromJsonString(((String) detailConfigObj), Map.class);
            }
            // Without a nested config, an empty locale string is returned and nothing is
            // rewritten.
            if (detailConfigMap == null) {
                return new LocaleString();
            }

            List<LocaleString> list = new ArrayList<LocaleString>(1);
            for (Entry<String, String> entry : detailConfigMap.entrySet()) {
                Object oneItemObj = entry.getValue();

                // An item that is neither a map nor text is treated as an empty map, which gives a
                // title whose zh_CN value is null.
                Map<String, String> oneItemMap = new HashMap<String, String>(2);
                if (oneItemObj instanceof Map) {
                    oneItemMap = (Map<String, String>) oneItemObj;
                } else if (oneItemObj instanceof String) {
                    oneItemMap = (Map<String, String>) SerializationUtils.fromJsonString(((String) oneItemObj), Map.class);
                }
                String strNumTitle = oneItemMap.get(NUMTITLE);
                LocaleString lsNumTitle = getLocaleStrFromMapEntryStr(strNumTitle);
                if (lsNumTitle == null) {
                    lsNumTitle = new LocaleString(ZH_CN, strNumTitle);
                }
                list.add(lsNumTitle);
                oneItemMap.put(NUMTITLE, PREFIX_FIELD + "customname");
            }

            // 联合多种语言后的结果
            result = new LocaleString();
            for (LocaleString lStr : list) {
                for (Entry<String, String> entry : lStr.entrySet()) {
                    String key = entry.getKey();
                    result.put(key, "");
                }
            }
            // Slot i of each language holds item i's text; blank or missing texts become empty
            // strings between the commas.
            for (int i = 0; i < list.size(); i++) {
                LocaleString lStr = list.get(i);
                for (String key : result.keySet()) {
                    String value = lStr.get(key);
                    String oldValue = result.get(key);
                    if (StringUtils.isEmpty(value)) {
                        value = "";
                    }
                    if (i == 0) {
                        result.put(key, value);
                    } else {
                        result.put(key, oldValue + "," + value);
                    }
                }
            }

        }

        return result;
    }

    /**
     * 国际化需要在加载时转化回去的地方<br>
     * 1、指标卡片numtitle<br>
     * 2、单据列表config里每个项对应的numtitle<br>
     *
     * @param cardConfigObj 卡片配置对象，转化结果写回其config字段
     */
    @SuppressWarnings("unchecked")
    private static void replaceSomeCardConfigForLangLoad(DynamicObject cardConfigObj) {
        // Reverses the save step: where numtitle holds f:customname, the customname column is
        // turned back into bracket text and written into the row's config field. Only locale
        // values of type OrmLocaleValue are used, and anything else leaves the config unchanged.
        // An empty config is left as it is.
        String cardType = cardConfigObj.getString("cardtype");
        String configStr = cardConfigObj.getString("config");
        configStr = convertToPureJson(configStr);

        if (StringUtils.isEmpty(configStr)) {
            return;
        }
        Map<String, Object> configMap =
            (Map<String, Object>) SerializationUtils.fromJsonString(configStr, Map.class);

        if ("bos_card_billstats".equals(cardType)) {
            String numtitleValue = (String) configMap.get(NUMTITLE);
            String numTitleFieldName = "";
            // Only the f:customname reference is resolved; any other numtitle text stays as
            // stored.
            if (numtitleValue.startsWith(PREFIX_FIELD)) {
                numTitleFieldName = numtitleValue.substring(PREFIX_FIELD.length());
                if (numTitleFieldName.equals("customname")) {
                    ILocaleString localeStr = cardConfigObj.getLocaleString("customname");
                    if (localeStr instanceof OrmLocaleValue) {
                        OrmLocaleValue olv = (OrmLocaleValue) localeStr;
                        String mapEntryStr = olv.entrySet().toString();

                        configMap.put(NUMTITLE, mapEntryStr);

                        configStr = SerializationUtils.toJsonString(configMap);
                        cardConfigObj.set(CONFIG, configStr);
                    }
                }
            }
        } else if ("bos_card_billstats_list".equals(cardType)) {
            Object detailConfigObj = configMap.get(CONFIG);
            if (detailConfigObj == null) {
                return;
            }
            if (detailConfigObj instanceof Map) {
                Map<String, Object> detailConfigMap = (Map<String, Object>) detailConfigObj;
                // Each language's comma-joined text is split back into per-item values, with one
                // array slot per item. Values are matched to items by position, so items must be
                // visited in the order they had when saved. Java's split drops trailing empty
                // strings, so a text of b followed by a comma yields only b for the first item.
                int statsItemCount = detailConfigMap.size();
                if (statsItemCount == 0) {
                    return;
                }

                ILocaleString localeStr = cardConfigObj.getLocaleString("customname");
                LocaleString[] lstrArr = new LocaleString[statsItemCount];
                if (localeStr instanceof OrmLocaleValue) {
                    OrmLocaleValue olv = (OrmLocaleValue) localeStr;
                    for (Entry<String, String> entry : olv.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (StringUtils.isEmpty(value)) {
                            continue;
                        }
                        String[] valueArr = value.split(",");
                        // 当集合字段不满足的情况下，切取一下
                        if (lstrArr.length < valueArr.length) {
                            String[] valueArrNew = new String[lstrArr.length];
                            System.arraycopy(valueArr, 0, valueArrNew, 0, lstrArr.length);
                            valueArr = valueArrNew;
                        }

                        for (int i = 0; i < valueArr.length; i++) {
                            if (lstrArr[i] == null) {
                                lstrArr[i] = new LocaleString();
                                lstrArr[i].setItem(key, valueArr[i]);
                            } else {
                                lstrArr[i].setItem(key, valueArr[i]);
                            }
                        }
                    }
                }

                int i = 0;
                for (Entry<String, Object> entry : detailConfigMap.entrySet()) {
                    Object oneItemObj = entry.getValue();

                    Map<String, String> oneItemMap = (Map<String, String>) oneItemObj;
                    // An item with no recovered text keeps its stored numtitle, because
                    // getMapEntryStrFromLocaleString returns null for an empty slot.
                    String numberTitle = getMapEntryStrFromLocaleString(lstrArr[i]);
                    if (StringUtils.isNotEmpty(numberTitle)) {
                        oneItemMap.put(NUMTITLE, numberTitle);
                    }
                    i++;
                }
                configStr = SerializationUtils.toJsonString(configMap);
                cardConfigObj.set(CONFIG, configStr);
            }
        }
    }

    /**
     * A title stored as text is removed from the map and parsed from bracket form, while a title
     * stored as a map is converted but left in the map. If neither gives a locale string, the raw
     * text, which may be null, is kept under zh_CN.
     */
    private LocaleString replaceCardTitleConfigForLangSave(Map<String, Object> configMap) {
        String cardTitleString = null;
        LocaleString lsCardTitle = null;
        Object cardTitle = configMap.get(CARD_TITLE);

        if (cardTitle instanceof String) {
            // 原保存为字段格式
            cardTitleString = (String) configMap.remove(CARD_TITLE);
            lsCardTitle = getLocaleStrFromMapEntryStr(cardTitleString);
        } else {
            // LocalString格式
            lsCardTitle =
                (cardTitle == null) ? null : LocaleString.fromMap((Map<String, Object>) cardTitle);
        }

        if (lsCardTitle == null) {
            lsCardTitle = new LocaleString(ZH_CN, cardTitleString);
        }

        return lsCardTitle;
    }

    /**
     * 用一个缓存来标识当前方案下配的菜单列表信息
     *
     * @param mainPageCache
     */
    public static List<String> getCurShowableMenuList(IPageCache mainPageCache) {
        // Returns an empty list when the cache key is absent; otherwise returns the JSON list
        // stored by setCurShowableMenuList.
        List<String> result = new ArrayList<String>();
        String menuJson = mainPageCache.get(SHOWABLE_MENULIST);
        if (StringUtils.isEmpty(menuJson)) {
            return result;
        }
        result = (List<String>) SerializationUtils.fromJsonString(menuJson, List.class);
        return result;
    }

    public static void setCurShowableMenuList(IPageCache mainPageCache, List<String> menuList) {
        mainPageCache.put(SHOWABLE_MENULIST, SerializationUtils.toJsonString(menuList));
    }

    public static void showCardInGridContainer(IFormView fv, String formNum, String cardId,
        String gridContainerKey, boolean ifDesignMode) {
        // Opens the card form inside the grid container. A missing card id is replaced by a new
        // long id generated for bos_mainpagecardconfig, so a fresh card has an id before any
        // config row exists. The card id and the design-mode flag reach the card through the open
        // style's custom parameters, with the flag as the text true or false.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formNum);
        fsp.getOpenStyle().setShowType(ShowType.InContainer);

        if (StringUtils.isEmpty(cardId)) {
            long lNewCardId = ORM.create().genLongId("bos_mainpagecardconfig");
            cardId = String.valueOf(lNewCardId);
        }
        if (StringUtils.isEmpty(gridContainerKey)) {
            gridContainerKey = CTRL_GRIDCONTAINER;
        }
        fsp.getOpenStyle().setTargetKey(gridContainerKey);
        // The open style may have no custom parameter map yet, so a new one is made before the
        // values are added.
        Map<String, String> map = fsp.getOpenStyle().getCustParam();
        if (map == null) {
            map = new HashMap<String, String>();
        }
        map.put("cardId", cardId);
        map.put("ifDesignMode", String.valueOf(ifDesignMode));
        fsp.getOpenStyle().setCustParam(map);
        fv.showForm(fsp);
    }

    @Deprecated
    public static boolean isMultiOrgMode() {
        // True when the org management mode is 2 or 3.
        int orgmanageMode = OrgUnitServiceHelper.getOrgmanageMode();
        return orgmanageMode == 2 || orgmanageMode == 3;
    }

    /**
     * 将许可模式转换为方案的多组织标识
     */
    public static String convertModeType() {
        // Maps the license mode to the ismultiorg value stored on schemes: 1 gives 0, 2 gives 2,
        // and any other value gives 1. Saving and every lookup use this value, so a change here
        // stops schemes saved under the old mapping from being found.
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        int modeType = licenseService.getModeType();
        if (modeType == 1) {
            return "0";
        }
        if (modeType == 2) {
            return "2";
        }
        return "1";
    }

    /**
     * 获取需要隐藏的菜单
     */
    public static List<String> getHideMenus() {
        // Builds a list of menu ids to hide. Three ids are added when the yzj parameter config is
        // not enabled. A fourth is added unless all three of these hold: the org management mode
        // is 1, the current user is an admin user, and isGalaxyMode is true.
        List<String> hideMenus = new ArrayList<String>();
        // 云之家未启用时隐藏相关菜单
        YzjConfig yzjConfig = YzjConfigServiceHelper.getParameterConfig();
        if (!yzjConfig.isEnable()) {
            hideMenus.add("18XQT0JJ0JMG");
            hideMenus.add("/90RRNI+R8G0");
            hideMenus.add("/Z3FWD66YIIB");
        }
        // 组织管理模式不为1、非管理员或非Galaxy模式时隐藏
        if (OrgUnitServiceHelper.getOrgmanageMode() != 1
            || !PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())
            || !RunModeServiceHelper.isGalaxyMode()) {
            hideMenus.add("06XYF4U+6QN1");
        }
        return hideMenus;
    }

    /**
     * 获取产品设置中的应用菜单黑名单
     *
     * @param appid
     */
    public static List<String> getProductBlackMenus(String appid) {
        // Delegates to the product setting service; the result is whatever that service returns
        // for the app.
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        return service.getAppMenuBlackList(appid);
    }

    /**
     * 方案设为默认
     *
     * @param schemeId
     * @param pageType
     * @param bizappId
     * @param entityId
     */
    public static void setDefaultMainPageLayout(Long schemeId, String pageType, String bizappId, String entityId) {
        // Points the current user's default-scheme relation for this page at schemeId. Relation
        // rows are matched by user, page type, and business app or form number; the first match is
        // updated, and a new row is inserted when none exists. Unlike getDefaultSchemeId, this
        // match does not check the scheme's enabled flag or mode value. For app pages, an empty
        // bizappId drops the app filter. A log entry with the scheme name follows.
        Long userId = RequestContext.get().getCurrUserId();
        String selectProperties = "id,scheme.id, scheme.schemetype, scheme.pagetype, scheme.enable,scheme.bizapp,scheme.formnum";
        List<QFilter> filterList = new ArrayList<QFilter>();
        QFilter userFilter = new QFilter("user", QCP.equals, userId);
        filterList.add(userFilter);
        if ("main".equals(pageType)) {
            QFilter mainPageFilter = new QFilter("scheme.pagetype", QCP.equals, PAGETYPE_MAINPAGE);
            filterList.add(mainPageFilter);
        } else if ("app".equals(pageType)) {
            if (StringUtils.isNotEmpty(bizappId)) {
                QFilter bizAppFilter = new QFilter("scheme.bizapp", QCP.equals, bizappId);
                filterList.add(bizAppFilter);
            }
            QFilter appPageFilter = new QFilter("scheme.pagetype", QCP.equals, PAGETYPE_APP);
            filterList.add(appPageFilter);
        } else {
            QFilter formNumFilter = new QFilter("scheme.formnum", QCP.equals, entityId);
            filterList.add(formNumFilter);
            QFilter customPageFilter = new QFilter("scheme.pagetype", QCP.equals, PAGETYPE_CUSTOM);
            filterList.add(customPageFilter);
        }
        QFilter[] filters = filterList.toArray(new QFilter[0]);
        DynamicObjectCollection userScthemeCol = QueryServiceHelper.query("portal_scheme_user_rel", selectProperties, filters);
        if (userScthemeCol == null || userScthemeCol.size() == 0) {
            addOrUpdateSctheme(null, userId, schemeId, Boolean.TRUE);
        } else {
            // When several relation rows match, only the first one returned is repointed.
            DynamicObject dyobj = (DynamicObject) userScthemeCol.get(0);
            addOrUpdateSctheme(dyobj.getLong("id"), userId, schemeId, Boolean.FALSE);
        }
        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme");
        String schemeName = schemeObj.getString("name");
        PortalLogUtils.addLog("portal_scheme", "2deb950100005dac", "setDefault",
            new MultiLangEnumBridge("设为默认", "CardUtils_12", BOS_PORTAL_PLUGIN),
            new MultiLangEnumBridge("%s设置为默认。", "CardUtils_13", BOS_PORTAL_PLUGIN), schemeName);
    }

    /**
     * 获取默认方案ID
     *
     * @param pageType
     * @param bizappId
     * @param entityId
     */
    public static Long getDefaultSchemeId(String pageType, String bizappId, String entityId) {
        return getDefaultSchemeId(pageType, bizappId, entityId, null);
    }

    /**
     * Looks for the user's default relation whose scheme is enabled and matches the page and the
     * current mode value. A non-group scheme, or any scheme when no view is given, is returned
     * without further checks. A group scheme is returned only if the user created it or it appears
     * among getShareSchemeIds; otherwise the result is null.
     */
    public static Long getDefaultSchemeId(String pageType, String bizappId, String entityId, IFormView formView) {
        Long userId = RequestContext.get().getCurrUserId();
        String selectProperties = "id,scheme, scheme.schemetype, scheme.pagetype, scheme.enable,scheme.bizapp,scheme.formnum";
        List<QFilter> filterList = new ArrayList<QFilter>();
        QFilter userFilter = new QFilter("user", QCP.equals, userId);
        filterList.add(userFilter);

        QFilter enableFilter = new QFilter("scheme.enable", QCP.equals, Boolean.TRUE);
        filterList.add(enableFilter);

        if ("main".equals(pageType)) {
            QFilter mainPageFilter = new QFilter("scheme.pagetype", QCP.equals, PAGETYPE_MAINPAGE);
            filterList.add(mainPageFilter);
        } else if ("app".equals(pageType)) {
            if (StringUtils.isNotEmpty(bizappId)) {
                QFilter bizAppFilter = new QFilter("scheme.bizapp", QCP.equals, bizappId);
                filterList.add(bizAppFilter);
            }
            QFilter appPageFilter = new QFilter("scheme.pagetype", QCP.equals, PAGETYPE_APP);
            filterList.add(appPageFilter);
        } else {
            QFilter formNumFilter = new QFilter("scheme.formnum", QCP.equals, entityId);
            filterList.add(formNumFilter);
            QFilter customPageFilter = new QFilter("scheme.pagetype", QCP.equals, PAGETYPE_CUSTOM);
            filterList.add(customPageFilter);
        }
        QFilter modelTypeFilter = new QFilter("scheme.ismultiorg", QCP.equals, CardUtils.convertModeType());
        filterList.add(modelTypeFilter);

        QFilter[] filters = filterList.toArray(new QFilter[filterList.size()]);
        DynamicObject
            dyobj =
            BusinessDataServiceHelper.loadSingleFromCache("portal_scheme_user_rel", selectProperties, filters);
        if (dyobj != null) {
            // 需要判断方案的权限
            String schemeType = dyobj.getString("scheme.schemetype");
            DynamicObject schemeDyObj = dyobj.getDynamicObject("scheme");
            Long schemeId = schemeDyObj.getLong("id");
            if (!SchemeType.GroupScheme.getValue().equals(schemeType) || formView == null) {
                return schemeId;
            }

            // 是方案的所有者 就可以选择
            boolean isOwner = CardUtils.checkCurSchemeOwner(userId, schemeId);
            if (isOwner) {
                return schemeId;
            }
            // 或者是方案授权过了
            List<Long> schemeIds = getShareSchemeIds(userId, formView);
            if (schemeIds != null && schemeIds.contains(schemeId)) {
                return schemeId;
            }
        }
        return null;
    }

    /**
     * 添加数据或者更新数据
     *
     * @param id
     * @param userId
     * @param schemeId
     * @param isAdd
     */
    private static void addOrUpdateSctheme(Long id, Long userId, Long schemeId, Boolean isAdd) {
        // Builds a fresh relation object in both cases. With isAdd it is saved as a new row;
        // otherwise the existing id is set on it and update is called with the user and scheme
        // values.
        List<DynamicObject> newDObjs = new ArrayList<DynamicObject>(1);
        DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("portal_scheme_user_rel");
        newDObj.set("user", userId);
        newDObj.set("scheme", schemeId);
        if (isAdd) {
            newDObjs.add(newDObj);
            SaveServiceHelper.save(newDObjs.get(0).getDataEntityType(), newDObjs.toArray(new Object[0]));
        } else {
            newDObj.set("id", id);
            newDObjs.add(newDObj);
            SaveServiceHelper.update(newDObj);
        }
    }

    /**
     * True only when the current user's base type is 200 and the user is in charge of at least one
     * business partner. A missing type gives false.
     */
    public static boolean isOutAdmin() {
        Long userId = RequestContext.get().getCurrUserId();
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        Map<Long, Integer> types = UserServiceHelper.getUserBaseTypeByIds(userIds);
        if (types != null && types.size() > 0) {
            Integer type = types.get(userId);
            // The type is compared as text, so a null type becomes the string null and fails the
            // test.
            if ("200".equals(String.valueOf(type))) {
                List<Long> bizPartners = UserServiceHelper.getInChargeOfBizPartnerByUserId(userId);
                if (bizPartners != null && bizPartners.size() > 0) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 校验方案是否可以编辑并提示
     *
     * @param formView
     * @param schemeId
     */
    public static boolean checkCanEditAndShowTip(IFormView formView, String schemeId, boolean showTip) {
        // 有权限则可以编辑
        long userId = RequestContext.get().getCurrUserId();
        // Users holding the modify permission may always edit and see no tip. Others go through
        // checkCurSchemeCustomable, which shows tips only when showTip is true.
        boolean hasPerm = CardUtils.checkHasModifySchemeRight(userId);
        if (hasPerm) {
            return true;
        }
        // 校验是否可编辑，或分组方案创建人
        return checkCurSchemeCustomable(schemeId, formView, showTip);
    }
}
