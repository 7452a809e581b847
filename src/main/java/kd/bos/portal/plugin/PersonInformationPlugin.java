/*
 * Runs the personal-settings form. A side list box switches between tabs for account info,
 * language, third-party accounts, privacy agreements, admin transfer, message and table display
 * settings, and menus supplied by extension plugins. Changing a phone, email or password is a
 * two-step flow: showVerifyModeTab picks how the user proves identity (phone code, email code or
 * current password), nextstep records success in the page cache under verifyResult, and
 * bindNewPhone, bindNewEmail or changePSWConfirm require that flag before saving. Codes, resend
 * locks, daily send counts and error counters live in a shared distributed cache keyed by phone,
 * email or user id. Per-page state such as phoneCache, emailCache, sourceKey, title, titleValue
 * and the captcha lives in the page cache.
 */
package kd.bos.portal.plugin;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.param.utils.CaptchaGeneratorUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.Listbox;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.cache.InteCacheMrgNew;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.cloudplatform.model.CloudPlatformConfigInfo;
import kd.bos.login.cloudplatform.utils.CloudPlatformUtils;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.impl.SessionComServiceImpl;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.SmsService;
import kd.bos.login.util.GlobalDeployUtils;
import kd.bos.login.utils.AdminUtils;
import kd.bos.login.utils.DateUtils;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.login.utils.log.AppLogParams;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.login.utils.sms.LoginMessageUtils;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.IMessageService;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.model.UserParam;
import kd.bos.permission.util.PhoneValidator;
import kd.bos.portal.model.VerifyModeEnum;
import kd.bos.portal.service.IPersonInfoCustomMenuService;
import kd.bos.portal.service.IPrivacyPolicyService;
import kd.bos.portal.service.bo.PersonInfoCustomMenu;
import kd.bos.portal.service.impl.PrivacyPolicyServiceImpl;
import kd.bos.portal.util.ImageUtil;
import kd.bos.portal.util.LoginConfigUtils;
import kd.bos.portal.util.LoginLogF7Utils;
import kd.bos.portal.util.NewPortalUtils;
import kd.bos.portal.util.PortalLogUtils;
import kd.bos.portal.util.PswStrategyCommonUtil;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.sysint.servicehelper.service.ICloudUserRelationService;
import kd.bos.sysint.servicehelper.service.impl.CloudUserRelationServiceImpl;
import kd.bos.util.EncryptUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * Form plugin that also listens for list box clicks, F7 selection on transferuser, row clicks and
 * grid cell clicks. registerListener attaches it to those controls.
 */
public class PersonInformationPlugin extends AbstractFormPlugin implements ListboxClickListener, BeforeF7SelectListener, RowClickEventListener, CellClickListener {
   /**
    * Client action name that modifyTableSetting uses to push grid-style preferences to the
    * browser.
    */
   private static final String MODIFY_TABLE_SETTING = "modifyTableSetting";
   /**
    * Page-cache key that nextstep sets to "true" once the first identity check passes. The bind
    * and password-confirm steps refuse to continue without it.
    */
   private static final String VERIFY_RESULT = "verifyResult";
   private static Log logger = LogFactory.getLog(PersonInformationPlugin.class);
   public static final String BTN_GETOLDCODE = "btn_getoldcode";
   public static final String COUNTDOWNAP = "countdownap";
   public static final String LABELAP_1 = "labelap1";
   private static final String PROGRESSBARAP_1 = "progressbarap1";
   public static final String BTN_GETCODE = "btn_getcode";
   private static final String PHONE_NEWCOUNTDOWNAP = "phone_newcountdownap";
   private static final String PHONE_NEWLABELAP = "phone_newlabelap";
   public static final String PROGRESSBARAP = "progressbarap";
   public static final String BTN_GETEMAILCODE_1 = "btn_getemailcode1";
   public static final String EMAIL_COUNTDOWNAP = "email_countdownap";
   public static final String EMAIL_LABELAP_1 = "email_labelap1";
   public static final String EMAILPROGRESSBARAP_1 = "emailprogressbarap1";
   public static final String BTN_GETEMAILCODE = "btn_getemailcode";
   public static final String EMAIL_NEWCOUNTDOWNAP = "email_newcountdownap";
   public static final String EMAIL_NEWLABELAP_1 = "email_newlabelap1";
   public static final String EMAILPROGRESSBARAP = "emailprogressbarap";
   private static final String SENDPHONECODE = "sendphonecode";
   private static final String PHONECOUNTOWNAP = "phonecountdownap";
   private static final String PHONELABELAP = "phonelabelap";
   private static final String PHONESECONDLABEL = "phonesecondlabel";
   private static final String SENDEMAILCODE = "sendemailcode";
   private static final String EMAILCOUNTOWNAP = "emailcountdownap";
   private static final String EMAILLABELAP = "emaillabelap";
   private static final String EMAILSECONDLABEL = "emailsecondlabel";
   private static final String SENDNEWPHONECODE = "sendnewphonecode";
   private static final String NEWPHONECOUNTOWNAP = "newphonecountdownap";
   private static final String NEWPHONELABELAP = "newphonelabelap";
   private static final String NEWPHONESECONDLABEL = "newphonesecondlabel";
   private static final String SENDNEWEMAILCODE = "sendnewemailcode";
   private static final String NEWEMAILCOUNTOWNAP = "newemailcountdownap";
   private static final String NEWEMAILLABELAP = "newemaillabelap";
   private static final String NEWEMAILSECONDLABEL = "newemailsecondlabel";
   private static final String OLDPHONE = "oldphone";
   private static final String OLDPHONECODE = "oldphonecode";
   private static final String PHONEVECTORAP = "phonevectorap";
   private static final String EMAILVECTORAP = "emailvectorap";
   private static final String PSWVECTORAP = "pswvectorap";
   private static final String EMAILNEXTSTEP = "emailnextstep";
   private static final String PSWNEXTSTEP = "pswnextstep";
   private static final String NEWPHONECONFIRM = "newphoneconfirm";
   private static final String NEWEMAILCONFIRM = "newemailconfirm";
   private static final String NEWPHONEVECTORAP = "newphonevectorap";
   private static final String NEWEMAILVECTORAP = "newemailvectorap";
   private static final String NEWPSWVECTORAP = "newpswvectorap";
   private static final String NEWPSWCONFIRM = "newpswconfirm";
   private static final String DEL_THIRD_ACCOUNT = "del_third_account";
   public static final String SUCCESS = "success";
   public static final String INTE_USERLANG = "inte_userlang";
   public static final String INTE_SYSLANG = "inte_syslang";
   public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
   public static final String BTN_SAVEUSERNAME = "btn_saveusername";
   public static final String PHONE = "phone";
   public static final String USERNAME = "username";
   public static final String OLDEMAIL = "oldemail";
   public static final String BTN_CHANGEUSERNAME = "btn_changeusername";
   public static final String OLDPSW = "oldpsw";
   public static final String NEWPSW = "newpsw";
   public static final String NEWPHONE = "newphone";
   public static final String NEWEMAIL = "newemail";
   public static final String TABPERSONINFO = "tabpersoninfo";
   public static final String CODENUMBER = "codenumber";
   public static final String ERROR_TIMES = "errorTimes";
   public static final String GETCODETIMES = "getcodetimes";
   public static final String NEWPSWREPEAD = "newpswrepead";
   public static final String OLDUSERNAME = "oldusername";
   public static final String BOS_USER = "bos_user";
   public static final String PICTUREFIELD = "picturefield";
   public static final String EMAIL = "email";
   private static final String PHONE_CACHE = "phoneCache";
   private static final String EMAIL_CACHE = "emailCache";
   private static final String VERIFY_TIMES = "verifyTimes";
   private static final String MSGCHECKBOX = "msgcheckbox";
   private static final String ALL_ENABLE = "tableallenable";
   private static final String STRIPED = "tableisgridstriped";
   private static final String VERTICAL = "tablevertical";
   private static final String DISPLAY_MODE = "tabledisplaymode";
   private static final String ROWHIGH = "tablerowhigh";
   /**
    * Model fields copied from the user's saved configuration in tableStyleSetting. The first one
    * is the master switch that enables the panel holding the others.
    */
   private static final List<String> TABLE_STYLE = Arrays.asList("tableallenable", "tableisgridstriped", "tablevertical", "tabledisplaymode", "tablerowhigh");
   private static final String PHONENEXTSTEP = "phonenextstep";
   private static final String SOURCE_KEY = "sourceKey";
   private static final String VERIFYPHONECODE = "verifyphonecode";
   private static final String VERIFYEMAILCODE = "verifyemailcode";
   private static final String OLDPSWVERIFY = "oldpswverify";
   private static final String VERIFYNEWPHONE = "verifynewphone";
   private static final String VERIFYNEWPHONECODE = "verifynewphonecode";
   private static final String VERIFYNEWEMAIL = "verifynewemail";
   private static final String VERIFYNEWEMAILCODE = "verifynewemailcode";
   private static final String OLDPSW_NEW = "oldpsw_new";
   private static final String NEWPSW_NEW = "newpsw_new";
   private static final String NEWPSWREPEAT_NEW = "newpswrepeat_new";
   private static final String BTN_CHANGEPHONE = "btn_changephone";
   private static final String BTN_CHANGEEMAIL = "btn_changeemail";
   private static final String BTN_CHANGEPASSWORD = "btn_changepassword";
   private static final String PSWVERIFYMODE_NEW = "pswverifymode_new";
   private static final String UNVERIFYOLDPSW = "unverifyoldpsw";
   private static final String EMAILGRAPHICCODE = "emailgraphiccode";
   private static final String EMAILIMAGEAP = "emailimageap";
   private static final String PHONEGRAPHICCODE = "phonegraphiccode";
   private static final String PHONEIMAGEAP = "phoneimageap";
   /**
    * Maps a verification-mode type to the control keys of its tab: the tab, the title field, the
    * mode combo and, for phone and email only, the field showing the value being verified. It is
    * filled once in the static block and read by showVerifyTab.
    */
   private static Map<String, Map<String, String>> tabKeyMap = new HashMap<>();
   private static final String TAB_KEY = "tabKey";
   private static final String TITLE_KEY = "titleKey";
   private static final String VERIFYMODE_KEY = "verifymodeKey";
   private static final String VERIFY_VALUE_KEY = "verifyValueKey";
   /**
    * Maps each style field to the property name the client expects in the modifyTableSetting
    * action. The master switch has no entry because it is sent on its own.
    */
   private static Map<String, String> tableStyleColumnMap = new HashMap<>();
   /**
    * Every input of the stepwise phone, email and password flows. clearInputData empties each one
    * and clears its tip whenever the user leaves a flow.
    */
   private static List<String> fieldKeys = Arrays.asList("verifyphonecode", "verifyemailcode", "oldpswverify", "verifynewphone", "verifynewphonecode", "verifynewemail", "verifynewemailcode", "oldpsw_new", "newpsw_new", "newpswrepeat_new", "phonegraphiccode", "emailgraphiccode");
   /**
    * User ids that saveAdminUser treats specially. The transferor is disabled directly in
    * T_SEC_USER, and is not removed from the admin group when the tag moves.
    */
   private static Set<Long> virtualAdminIDs = new HashSet(4);
   private static final String ENTITY_USERADMINTAGS = "perm_useradmintags";
   private static final String PROP_ADMINTAG = "admintag";
   private static final String PROP_TRANSFEROR = "transferor";
   private static final String PROP_TRANSFERTIME = "transfertime";
   private static final String PROP_USER = "user";
   private static final String ENTITY_ADMIN = "perm_admin";
   private static final String PROP_TRANSFERUSER = "transferuser";
   private static final String CONFIRMCALLBACK_ISCONTINUE = "confirmCallBack_isContinue";
   private static final String ENTITY_ADMINSCHEME = "perm_adminscheme";
   private static final String PROP_ISALLOWBIZOPERATE = "isallowbizoperate";
   private static final String PERM_ADMINGROUP = "perm_admingroup";
   private static final String PERM_USERADMINGROUP = "perm_useradmingroup";
   /**
    * Distributed cache region holding verification codes, resend locks, daily send counters and
    * error counters. Keys combine a phone, email or user id with a suffix, so the counters apply
    * across page instances rather than to one page.
    */
   private DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PERSONINFO",new DistributeCacheHAPolicy(true, true));
   private static final String PSWVERIFYMODE = "pswverifymode";
   private static final String PHONEVERIFYMODE = "phoneverifymode";
   private static final String EMAILVERIFYMODE = "emailverifymode";

   static {
      virtualAdminIDs.add(1L);
      virtualAdminIDs.add(2L);
      virtualAdminIDs.add(3L);
      virtualAdminIDs.add(10L);
      // Each mode type gets its own key map. The password entry has no verifyValueKey, so
      // showVerifyTab pre-fills and locks nothing for password mode.
      Map<String, String> phoneKeyMap = new HashMap<>();
      phoneKeyMap.put("tabKey", "phoneverify");
      phoneKeyMap.put("titleKey", "phonetitle");
      phoneKeyMap.put("verifymodeKey", "phoneverifymode");
      phoneKeyMap.put("verifyValueKey", "verifyphone");
      tabKeyMap.put(VerifyModeEnum.PHONE.getType(), phoneKeyMap);
      Map<String, String> emailKeyMap = new HashMap<>();
      emailKeyMap.put("tabKey", "emailverify");
      emailKeyMap.put("titleKey", "emailtitle");
      emailKeyMap.put("verifymodeKey", "emailverifymode");
      emailKeyMap.put("verifyValueKey", "verifyemail");
      tabKeyMap.put(VerifyModeEnum.EMAIL.getType(), emailKeyMap);
      Map<String, String> pswKeyMap = new HashMap<>();
      pswKeyMap.put("tabKey", "pswverify");
      pswKeyMap.put("titleKey", "pswtitle");
      pswKeyMap.put("verifymodeKey", "pswverifymode");
      tabKeyMap.put(VerifyModeEnum.PASSWORD.getType(), pswKeyMap);
      // tableallenable has no entry here; modifyTableSetting always sends it separately as the
      // first action.
      tableStyleColumnMap.put("tableisgridstriped", "isGridStriped");
      tableStyleColumnMap.put("tablevertical", "verticalBordered");
      tableStyleColumnMap.put("tabledisplaymode", "columnResizeMode");
      tableStyleColumnMap.put("tablerowhigh", "rowHeightMode");
   }

   /**
    * Builds the cache key of a wrong-attempt counter by appending verifyTimes; for example "123"
    * becomes "123verifyTimes". The old-password counter passes userId + "_oldpsw_" as the base.
    */
   private String getVerifyTimeKey(String key) {
      return key + "verifyTimes";
   }

   /**
    * The getters below load localized messages from the bos-portal-plugin resource bundle by key,
    * so each call returns text in the current language.
    */
   private String getVerifyMsg() {
      return ResManager.loadKDString("不能含有空格，中文，非法符号。", "PersonInformationPlugin_0", "bos-portal-plugin", new Object[0]);
   }

   private String getSendSuccessMsg() {
      return ResManager.loadKDString("发送成功。", "PersonInformationPlugin_1", "bos-portal-plugin", new Object[0]);
   }

   private String getSendCodeMsg() {
      return ResManager.loadKDString("请先获取验证码。", "PersonInformationPlugin_2", "bos-portal-plugin", new Object[0]);
   }

   private String getErrorCodeMsg() {
      return ResManager.loadKDString("验证码有误，请重新输入。", "PersonInformationPlugin_3", "bos-portal-plugin", new Object[0]);
   }

   private String getErrorTimesMsg() {
      return ResManager.loadKDString("连续错误3次，请重新发送。", "PersonInformationPlugin_28", "bos-portal-plugin", new Object[0]);
   }

   private String getSuccessMsg() {
      return ResManager.loadKDString("修改成功。", "PersonInformationPlugin_99", "bos-portal-plugin", new Object[0]);
   }

   /**
    * Builds the side menu during initialization, so the list box items exist before listboxClick
    * can fire.
    */
   public void initialize() {
      super.initialize();
      this.initListBox();
   }

   /**
    * Menu order is fixed: account info, language settings, third-party accounts, privacy (only
    * when privacy is enabled), admin transfer (only for users with a perm_useradmintags row),
    * message settings, display settings, then plugin menus. The two agreement grids are set up
    * last with the current policy id list.
    */
   private void initListBox() {
      Listbox listbox = (Listbox)this.getControl("listboxap");
      List<ListboxItem> listboxItems = new ArrayList(10);
      ListboxItem listboxItem = new ListboxItem("changeUserInfo", ResManager.loadKDString("账号信息", "PersonInformationPlugin_4", "bos-portal-plugin", new Object[0]));
      listboxItems.add(listboxItem);
      listboxItem = new ListboxItem("formatUserEdit",ResManager.loadKDString("国际化设置", "PersonInformationPlugin_5", "bos-portal-plugin", new Object[0]));
      listboxItems.add(listboxItem);
      listboxItem = new ListboxItem("thirdAccount",
              ResManager.loadKDString("第三方账号", "PersonInformationPlugin_65", "bos-portal-plugin", new Object[0]));
      listboxItems.add(listboxItem);
      if (PrivacyPolicyServiceImpl.enablePrivacy()){
         listboxItem = new ListboxItem("privacyPolicy", ResManager.loadKDString("隐私协议", "PersonInformationPlugin_110", "bos-portal-plugin", new Object[0]));
         listboxItems.add(listboxItem);
      }
      long userId = RequestContext.get().getCurrUserId();
      QFilter filter = new QFilter("user", "=", userId);
      // A perm_useradmintags row for this user means they hold an admin tag, which is what
      // saveAdminUser hands over; without one the transfer item is not offered.
      boolean isRootAdmin = QueryServiceHelper.exists("perm_useradmintags", new QFilter[]{filter});
      if (isRootAdmin) {
         listboxItem = new ListboxItem("adminTransfer", ResManager.loadKDString("管理员转让", "PersonInformationPlugin_6", "bos-portal-plugin", new Object[0]));
         listboxItems.add(listboxItem);
      }

      listboxItem = new ListboxItem("msgSetting",ResManager.loadKDString("消息设置","PersonInformationPlugin_76","bos-portal-plugin",new Object[0]));
      listboxItems.add(listboxItem);

      listboxItem = new ListboxItem("TableStyleSetting",ResManager.loadKDString("显示设置","PersonInformationPlugin_80","bos-portal-plugin",new Object[0]));
      listboxItems.add(listboxItem);

      // Custom menu ids map to the form ids to open. The map is stored as JSON in the page cache
      // so that customMenuClick can look up the form for a clicked id.
      Map<String, String> customMenuMap = new HashMap<>();
      List<PersonInfoCustomMenu> customMenus = this.personalInfoCustomMenu();
      customMenus.forEach(menu -> {
         LocaleString name = menu.getName();
         // A menu without a name is skipped entirely: it gets neither a list item nor a map entry.
         if (name == null) {
            return;
         }
         ListboxItem customMenu = new ListboxItem(menu.getId(), name.getLocaleValue());
         listboxItems.add(customMenu);
         customMenuMap.put(menu.getId(), menu.getFormId());
      });
      // Nothing is cached when no plugin contributes a menu; customMenuClick then returns early on
      // the missing key.
      if (!customMenuMap.isEmpty()) {
         this.getPageCache().put("personalInfoCustomMenu", SerializationUtils.toJsonString(customMenuMap));
      }

      listbox.addItems(listboxItems);
      IPrivacyPolicyService privacyPolicyService = new PrivacyPolicyServiceImpl();
      List<Long> privacyList = privacyPolicyService.getPrivacyPolicyList();
      // The same policy list drives both grids. initEntryGrid uses it to hide the revoke action on
      // rows whose policy is not in the list.
      this.initEntryGrid("privacy_entryentity","privacy_operationcolumnap","privacy_opflag",privacyList,"id_privacy");
      this.initEntryGrid("entryentity","operationcolumnap","policy_opflag",privacyList,"id_policy");
   }

   /**
    * Gathers menus from every registered extension. A service that throws is logged and skipped,
    * so one failing extension does not drop the others' menus. Returns an empty list when no
    * services are found.
    */
   private List<PersonInfoCustomMenu> personalInfoCustomMenu() {
      List<PersonInfoCustomMenu> result = new ArrayList();
      List<IPersonInfoCustomMenuService> services = this.getPersonInfoCustomMenuService();
      if (services == null || services.isEmpty()) {
         return result;
      }
      for(IPersonInfoCustomMenuService service : services){
         try{
            result.addAll(service.getCustomMenu());
         } catch(Exception e) {
            logger.info("getCustomMenu error", e);
         }
      }
      return result;
   }

   /**
    * Looks up extension plugins registered under BOS_SVC_PORTAL_PERSONINFO_CUSTOMMENU. Returns
    * null when the lookup throws, and personalInfoCustomMenu treats null like an empty list.
    */
   private List<IPersonInfoCustomMenuService> getPersonInfoCustomMenuService() {
      List<IPersonInfoCustomMenuService> plugins = null;

      try {
         PluginProxy<IPersonInfoCustomMenuService> pluginProxy = PluginProxy.create(null, IPersonInfoCustomMenuService.class, "BOS_SVC_PORTAL_PERSONINFO_CUSTOMMENU", null);
         plugins = pluginProxy.getPlugins();
      } catch (Exception e) {
         logger.info("getPersonInfoCustomMenuService error", e);
      }

      return plugins;
   }

   /**
    * Fills the form from the stored user record. The phone and email found here are copied into
    * the page cache as phoneCache and emailCache. The change flows read those keys rather than the
    * model, so they remain the reference values until a bind succeeds.
    */
   public void afterCreateNewData(EventObject e) {
      super.afterCreateNewData(e);
      // The username field starts read-only. btn_changeusername unlocks it and swaps in the save
      // button.
      this.getView().setEnable(Boolean.FALSE, new String[]{"oldusername"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"btn_saveusername"});
      long userId = RequestContext.get().getCurrUserId();
      DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
      // The version part is removed from the stored picture path before it is turned into a full
      // static-resource URL.
      String imageUrl = ImageUtil.removeVersion(user.getString("picturefield"));
      this.getModel().setValue("picturefield", ImageUtil.getStaticResourceFullImageUrl(imageUrl));
      String phone = user.getString("phone");
      if (StringUtils.isNotEmpty(phone)) {
         this.getModel().setValue("phone", phone);
         this.getModel().setValue("oldphone", phone);
         this.getPageCache().put("phoneCache", phone);
      } else {
         // With no phone on record the field shows a dash, phoneCache stays unset and the
         // old-phone code button is disabled, because there is no number to send to.
         this.getModel().setValue("phone", "-");
         this.getView().setEnable(Boolean.FALSE, new String[]{"btn_getoldcode"});
      }

      String email = user.getString("email");
      if (StringUtils.isNotEmpty(email)) {
         this.getModel().setValue("email", email);
         this.getModel().setValue("oldemail", email);
         this.getPageCache().put("emailCache", email);
      } else {
         // With no email on record the field shows a dash, emailCache stays unset and the
         // old-email code button is disabled.
         this.getModel().setValue("email", "-");
         this.getView().setEnable(Boolean.FALSE, new String[]{"btn_getemailcode1"});
      }

      this.getModel().setValue("oldusername", user.getString("username"));
      // Holds the user record in the model. getUserDynamicObjectPassword later reads the stored
      // password hash from this value.
      this.getModel().setValue("user", user.getPkValue());
      this.getModel().setValue("notification2", ResManager.loadKDString("修改密码成功。", "PersonInformationPlugin_7", "bos-portal-plugin", new Object[0]));
      this.getModel().setValue("notification1", ResManager.loadKDString("邮箱修改成功。", "PersonInformationPlugin_8", "bos-portal-plugin", new Object[0]));
      this.getModel().setValue("notification", ResManager.loadKDString("手机修改成功。", "PersonInformationPlugin_9", "bos-portal-plugin", new Object[0]));
      FormShowParameter param = this.getView().getFormShowParameter();
      // The organization name and main org come from custom parameters passed by the opening form;
      // a missing name shows as a dash.
      this.getModel().setValue("org", StringUtils.isNotEmpty((CharSequence)param.getCustomParam("orgName")) ? param.getCustomParam("orgName") : "-");
      Object orgPk = param.getCustomParam("mainOrg");
      // A numeric string org key is converted to Long before the company lookup; any other value
      // is passed on as received.
      if (orgPk != null && StringUtils.isNumeric(orgPk.toString())) {
         orgPk = Long.valueOf(orgPk.toString());
      }

      Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyfromOrg(orgPk);
      // The company field is written only when the lookup returns a name key; a blank name shows
      // as a dash.
      if (companyMap.containsKey("name")) {
         this.getModel().setValue("company", StringUtils.isBlank(companyMap.get("name")) ? "-" : companyMap.get("name"));
      }

      // Users without a configuration row default to receiving messages.
      boolean receivemessage = true;
      QFilter filter = new QFilter("userid", "=", userId);
      DynamicObject userConfig = BusinessDataServiceHelper.loadSingleFromCache("bos_user_params_config", new QFilter[]{filter});
      if (userConfig != null) {
         receivemessage = userConfig.getBoolean("receivemessage");
      }

      this.getModel().setValue("msgcheckbox", receivemessage);
     // Also runs when userConfig is null; in that case the style panel is disabled and no values
     // are copied.
     this.tableStyleSetting(userConfig);

      // Agreement history grids are filled only when privacy is enabled. Type "1" records go to
      // the user-agreement grid and type "2" records to the privacy grid.
      if (PrivacyPolicyServiceImpl.enablePrivacy()){
         IPrivacyPolicyService privacyPolicyService = new PrivacyPolicyServiceImpl();
         this.fillPrivacyPolicy(privacyPolicyService.getUserPrivacyPolicy("1"));
         this.fillPrivacy(privacyPolicyService.getUserPrivacyPolicy("2"));
      }
   }

   /**
    * Rebuilds the third-party account tab each time it is shown. In an OEM environment the whole
    * panel is hidden and nothing is loaded.
    */
   private void initThirdTab() {
         boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
         if (oemEnv) {
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap15111"});
            return;
         }
         long userId = RequestContext.get().getCurrUserId();
         // Only the first mapping with imtype 3 for the user is shown: its open id goes into
         // qywxh_open_id and the unbind button appears.
         DynamicObject[] imMapping = BusinessDataServiceHelper.load("bas_immapping", "id,userid,openid,imtype", new QFilter[]{new QFilter("userId", "in", Long.valueOf(userId)), new QFilter("imtype", "=", 3)});
         if (imMapping != null && imMapping.length > 0) {
            DynamicObject dynamicObject = imMapping[0];
            this.getView().getModel().setValue("qywxh_open_id", dynamicObject.getString("openid"));
            this.getView().setVisible(Boolean.TRUE, new String[]{"unbindqywx"});
         }
         // The bind and unbind controls exclude each other. With a bound account, the account
         // field and unbind button show and bind hides; otherwise it is the reverse.
         String kdCloudAccount = this.getKdCloudAccount();
         if (StringUtils.isNotEmpty(kdCloudAccount)) {
            this.getView().getModel().setValue("kdcloudaccount", kdCloudAccount);
            this.getView().setVisible(Boolean.TRUE, new String[]{"kdcloudaccount", "unbindkdaccount"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bindkdaccount"});
         } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bindkdaccount"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"kdcloudaccount", "unbindkdaccount"});
         }
   }

   /**
    * Puts the register account of the first relation into the unbind confirmation label. With no
    * relation, the label keeps its designed text.
    */
   private void initUnbindTab() {
      Label label = (Label) getView().getControl("cloudaccountlabel");
      ICloudUserRelationService icloudUserRelationService = new CloudUserRelationServiceImpl();
      DynamicObject[] data = icloudUserRelationService.getCloudUserRelation(RequestContext.get().getCurrUserId());
      if (data != null && data.length > 0) {
         label.setText(ResManager.loadKDString("您将解绑云账号（%s），是否确认解绑？", "PersonInformationPlugin_130", "bos-portal-plugin", data[0].getString("registeraccount")));
      }
   }

   /**
    * Returns the register account of the first relation row for the current user, or an empty
    * string when there is none. initThirdTab uses emptiness to choose between the bind and unbind
    * controls.
    */
   private String getKdCloudAccount() {
      ICloudUserRelationService cloudUserRelationService = new CloudUserRelationServiceImpl();
      DynamicObject[] data = cloudUserRelationService.getCloudUserRelation(RequestContext.get().getCurrUserId());
      if (data != null && data.length > 0) {
         return String.valueOf(data[0].get("registeraccount"));
      }
      return "";
   }

   /**
    * The panel is disabled when no configuration exists or when the master switch is stored as
    * false. Values are copied only when non-empty, so the form defaults remain for settings never
    * saved.
    */
   private void tableStyleSetting(DynamicObject userConfig) {
      if (userConfig == null || Boolean.FALSE.equals(userConfig.get("tableallenable"))) {
         this.getView().setEnable(Boolean.FALSE, new String[]{"tablestyleflexpanel0"});
      }
      if (userConfig != null) {
         TABLE_STYLE.forEach(key -> {
            Object value = userConfig.get(key);
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
               this.getModel().setValue(key, value);
            }
         });
      }
   }

   /**
    * Hides every countdown and its labels, so each send-code button starts in its ready state. The
    * countdown-end listeners later restore this same layout.
    */
   public void afterBindData(EventObject e) {
      super.afterBindData(e);
      this.getView().setVisible(Boolean.FALSE, new String[]{"countdownap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"labelap1"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"email_countdownap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"email_labelap1"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"email_newcountdownap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"email_newlabelap1"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"phone_newcountdownap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"phone_newlabelap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"phonecountdownap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"phonelabelap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"phonesecondlabel"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"emailcountdownap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"emaillabelap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"emailsecondlabel"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"newphonecountdownap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"newphonelabelap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"newphonesecondlabel"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"newemailcountdownap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"newemaillabelap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"newemailsecondlabel"});
      ComboEdit sysLangEdit = (ComboEdit)this.getControl("inte_syslang");
      ComboEdit comboEdit = (ComboEdit)this.getControl("inte_userlang");
      // The enabled-language cache is cleared first, so the combo lists show the languages enabled
      // right now.
      InteCacheMrgNew inteCacheMrgNew = new InteCacheMrgNew();
      inteCacheMrgNew.clearEnabledLangCache();
      List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
      List<ComboItem> comboItemList = new ArrayList(enabledLangs.size());

      for (EnabledLang enabledLang : enabledLangs) {
         ComboItem comboItem = new ComboItem();
         comboItem.setValue(enabledLang.getNumber());
         comboItem.setCaption(new LocaleString(enabledLang.getName()));
         comboItemList.add(comboItem);
      }

      // The user-language and system-language combos get the same item list.
      comboEdit.setComboItems(comboItemList);
      sysLangEdit.setComboItems(comboItemList);
      EnabledLang userLang = InteServiceHelper.getUserLang(RequestContext.get().getCurrUserId());
      // Falls back to zh_CN when the user has no language set.
      if (userLang == null) {
         this.getModel().setValue("inte_userlang", "zh_CN");
      } else {
         this.getModel().setValue("inte_userlang", userLang.getNumber());
      }

      this.getView().updateView("inte_userlang");
   }

   /**
    * Registers one click listener for every button and image handled in click, the F7 filter on
    * transferuser, the progress-bar and countdown listeners, the cell listener on entryentity and
    * the login-log label.
    */
   public void registerListener(EventObject e) {
      super.registerListener(e);
      Listbox listbox = (Listbox)this.getControl("listboxap");
      listbox.addListboxClickListener(this);
      this.addClickListeners(new String[]{"btn_personinfo", "btn_psw", "btn_getcode", "btn_newphone", "btn_changephone", "btn_verifyoldemail", "btn_changeemail", "goback", "btn_cancel", "goback1", "goback11", "goback12", "btn_cancel1", "btn_submitemail", "btn_cancel2", "btn_getoldcode", "btn_changeusername", "btn_cancelusername", "btn_submitusername", "btn_saveusername", "btn_changepassword", "btn_verifyoldphone", "btn_getemailcode1", "btn_cancel11", "btn_getemailcode", "btn_cancel12", "ebuttonap", "pbuttonap1", "saveadminuser", "btn_del_qywxh", "phonevectorap",
              "emailvectorap", "pswvectorap", "sendphonecode", "sendemailcode", "sendnewemailcode", "sendnewphonecode", "phonenextstep", "emailnextstep", "pswnextstep", "newphoneconfirm", "newemailconfirm", "newphonevectorap", "newemailvectorap", "newpswvectorap", "newpswconfirm", "phoneimageap", "emailimageap","unbindqywx",
              "unbindkdaccount", "bindkdaccount", "unbindvectorap", "btncancel", "unbindconfirm"});
      // The null check means the form still registers its other listeners when transferuser is
      // absent.
      BasedataEdit user = (BasedataEdit)this.getControl("transferuser");
      if (user != null) {
         user.addBeforeF7SelectListener(this);
      }

      // The first four pairs belong to the single-tab change flow, which uses a progress bar plus
      // a countdown. The last four belong to the stepwise flow, which uses a countdown with two
      // labels.
      this.addProgressAndCountDownListener("progressbarap1", "btn_getoldcode", "countdownap", "labelap1");
      this.addProgressAndCountDownListener("progressbarap", "btn_getcode", "phone_newcountdownap", "phone_newlabelap");
      this.addProgressAndCountDownListener("emailprogressbarap1", "btn_getemailcode1", "email_countdownap", "email_labelap1");
      this.addProgressAndCountDownListener("emailprogressbarap", "btn_getemailcode", "email_newcountdownap", "email_newlabelap1");
      this.addCountDownListener("sendphonecode", "phonecountdownap", "phonelabelap", "phonesecondlabel");
      this.addCountDownListener("sendemailcode", "emailcountdownap", "emaillabelap", "emailsecondlabel");
      this.addCountDownListener("sendnewphonecode", "newphonecountdownap", "newphonelabelap", "newphonesecondlabel");
      this.addCountDownListener("sendnewemailcode", "newemailcountdownap", "newemaillabelap", "newemailsecondlabel");
      EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
      entryGrid.addCellClickListener(this);
      Label labelloginlog = (Label)this.getView().getControl("labelloginlog");
      labelloginlog.addClickListener(this);
   }

   private void addProgressAndCountDownListener(String progressbarap, String btnKey, String countdownap, String lableap) {
      this.addProgressListener(progressbarap, btnKey);
      this.addCountDownListener(btnKey, countdownap, lableap);
   }

   /**
    * When the progress bar raises its event, the bar is stopped and the matching send button is
    * enabled again, undoing startProgress.
    */
   private void addProgressListener(String progressbarap, String btnKey) {
      ProgressBar progressBar = (ProgressBar)this.getControl(progressbarap);
      progressBar.addProgressListener((event) -> {
         ProgressBar progressBar1 = (ProgressBar)this.getControl(progressbarap);
         progressBar1.stop();
         this.getView().setEnable(Boolean.TRUE, new String[]{btnKey});
      });
   }

   /**
    * When the countdown ends, the send button reappears and the countdown and all its labels hide.
    * This reverses startCountDown; other methods call onCountDownEnd directly to force the same
    * reset.
    */
   private void addCountDownListener(String btnKey, String countdownap, String... lableap) {
      CountDown phoneNewCountDown = (CountDown)this.getControl(countdownap);
      phoneNewCountDown.addCountDownListener(new CountDownListener() {
         public void onCountDownEnd(CountDownEvent evt) {
            PersonInformationPlugin.this.getView().setVisible(Boolean.TRUE, new String[]{btnKey});
            PersonInformationPlugin.this.getView().setVisible(Boolean.FALSE, new String[]{countdownap});
            for(String s : lableap) {
               PersonInformationPlugin.this.getView().setVisible(Boolean.FALSE, new String[]{s});
            }
         }
      });
   }

   private void startProgressAndCountDown(String progressbarap, String btnKey, String countdownap, String lableap) {
      this.startProgress(progressbarap, btnKey);
      this.startCountDown(btnKey, countdownap, lableap);
   }

   /**
    * Starts the bar and disables the button, so it cannot be clicked again until the progress
    * listener enables it.
    */
   private void startProgress(String progressbarap, String btnKey) {
      ProgressBar progressBar = (ProgressBar)this.getControl(progressbarap);
      progressBar.start();
      this.getView().setEnable(Boolean.FALSE, new String[]{btnKey});
   }

   /**
    * Sets the countdown to one less than the account's message timeout, the same timeout that
    * sendMessage and sendEmail give the resend lock. For example, a timeout of 60 sets a duration
    * of 59.
    */
   private void startCountDown(String btnKey, String countdownap, String... lableap) {
      CountDown countDown = (CountDown)this.getControl(countdownap);
      // The account is resolved from both account id and tenant id through getCorrectAccount,
      // while the send methods use getAccountById.
      Account correctAccount = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), RequestContext.get().getTenantId());
      int msgTimeout = LoginMessageUtils.getMsgTimeout(correctAccount);
      countDown.setDuration(msgTimeout - 1);
      this.getView().setVisible(Boolean.FALSE, new String[]{btnKey});
      this.getView().setVisible(Boolean.TRUE, new String[]{countdownap});
      for(String s : lableap) {
         this.getView().setVisible(Boolean.TRUE, new String[]{s});
      }

   }

   /**
    * Dispatches model changes. The verify-mode combos rebuild the verification tab for the chosen
    * mode, the style fields are saved immediately, and the step-flow inputs only clear their error
    * tip once they hold a non-blank value.
    */
   public void propertyChanged(PropertyChangedArgs e) {
      super.propertyChanged(e);
      String name = e.getProperty().getName();
      switch (name) {
         case "picturefield": this.changeImg();
            break;
         case "oldpsw":
            // Only the first entry of the change set is read for the old password.
            String pswInput = e.getChangeSet()[0].getNewValue().toString();
            this.verifyOldpsw(pswInput);
            break;
         case "newpsw": this.verifyNewpsw();
            break;
         case "newpswrepead": this.verifyRepeatpsw();
            break;
         case "newphone": this.verifyPhone();
            break;
         case "newemail":
            this.validateEmail();
            break;
         case "msgcheckbox": this.changeMsgSetting();
            break;
         case "tableallenable": case "tableisgridstriped": case "tablevertical": case "tabledisplaymode": case "tablerowhigh": this.changeTableSetting(name);
            break;
         case "phoneverifymode": case "emailverifymode": case "pswverifymode": case "pswverifymode_new":
            // Switching the combo rebuilds the tab for the new mode, while sourceKey, title and
            // titleValue keep the values showVerifyModeTab stored.
            String verifymode = this.getModel().getValue(name).toString();
            this.showVerifyTab(verifymode);
            break;
         case "oldpsw_new": this.verifyPSW("oldpsw_new");
            break;
         case "verifyphonecode": case "verifyemailcode": case "oldpswverify": case "verifynewphone": case "phonegraphiccode": case "verifynewphonecode": case "verifynewemail": case "emailgraphiccode": case "verifynewemailcode": case "newpsw_new": case "newpswrepeat_new":
            this.hiddenBlankInput(name);
      }

   }

   /**
    * Clears the tip once the user types something. A field cleared back to blank keeps whatever
    * tip it had.
    */
   private void hiddenBlankInput(String field) {
      Object value = this.getModel().getValue(field);
      if (StringUtils.isNotBlank(value)) {
         this.showFieldTips(field, "", true);
      }
   }

   /**
    * Saves the new picture at once, passing null to clear it when the field is blank. It then
    * marks the page so that beforeClosed returns the new image to the parent view.
    */
   private void changeImg() {
      Object address = this.getModel().getValue("picturefield");
      if (StringUtils.isNotBlank(address)) {
         String url = address.toString();
         this.modifyPersonImg(url);
      } else {
         this.modifyPersonImg((String)null);
      }
      this.getPageCache().put("userImageChanged", "true");
   }

   /**
    * Checks the old password while it is typed, using the shared failure counter: 0 clears the
    * tip, 1 to 9 reports a wrong password, and 10 or more reports the 30-minute lock. Does nothing
    * when the stored hash cannot be read.
    */
   private void verifyOldpsw(String pswInput) {
      String password = this.getUserDynamicObjectPassword();
      if (password == null) {
         return;
      }
      if (StringUtils.isBlank(pswInput)) {
         this.showFieldTips("oldpsw", ResManager.loadKDString("旧密码不能为空", "PersonInformationPlugin_10", "bos-portal-plugin", new Object[0]), false);
         return;
      }
      // Each wrong value typed here counts toward the same limit as submitting in changePassword,
      // because both call limitVerifyPswTime with the same user id.
      int limitTime = this.limitVerifyPswTime(RequestContext.get().getCurrUserId() + "", password, pswInput);
      if (limitTime == 0) {
         this.showFieldTips("oldpsw", "", true);
      } else if (limitTime > 0 && limitTime < 10) {
         this.showFieldTips("oldpsw", ResManager.loadKDString("密码错误，请重新输入。", "PersonInformationPlugin_11", "bos-portal-plugin", new Object[0]), false);
      } else if (limitTime >= 10) {
         this.showFieldTips("oldpsw", ResManager.loadKDString("旧密码输错超过10次，请30分钟后再试。", "PersonInformationPlugin_79", "bos-portal-plugin", new Object[0]), false);
      }
   }

   /**
    * Reads the stored password hash from the user record held in the model. Returns null when the
    * value is not a DynamicObject or reading fails, and callers treat null as unable to verify.
    */
   private String getUserDynamicObjectPassword() {
      String password = null;
      try {
         Object user = this.getModel().getValue("user");
         if (user instanceof DynamicObject) {
            password = ((DynamicObject)user).getString("password");
         }
      } catch (Exception e) {
         logger.info("getUserDynamicObjectPassword", e);
      }
      return password;
   }

   /**
    * Live check of the new password, in order: not the tenant's default password, not equal to the
    * typed old password, no whitespace inside or at the edges, not blank and no characters above
    * U+00FF, then the password strategy. Each failure sets a tip on newpsw and clears the repeat
    * field's tip.
    */
   private void verifyNewpsw() {
      String newPSW = this.getModel().getValue("newpsw").toString();
      if (StringUtils.equals(newPSW, PswStrategyUtils.getUserDefaultPsw(RequestContext.get().getTenantId()))) {
         this.showFieldTips("newpsw", ResManager.loadKDString("新密码不能为初始密码。", "PersonInformationPlugin_12", "bos-portal-plugin", new Object[0]), false);
         this.showFieldTips("newpswrepead", "", true);
      } else {
         String oldPSW = this.getModel().getValue("oldpsw").toString();
         if (StringUtils.equals(newPSW, oldPSW)) {
            this.showFieldTips("newpsw", ResManager.loadKDString("新密码不能与旧密码相同。", "PersonInformationPlugin_73", "bos-portal-plugin", new Object[0]), false);
            this.showFieldTips("newpswrepead", "", true);
         } else {
            // Both whitespace tests are needed. "ab cd" splits into two parts, and " ab" splits
            // into an empty string and "ab". "ab " splits into just "ab" because trailing empty
            // strings are dropped, so only the trim comparison catches it.
            String pattern = "\\s{1,}";
            String[] split = newPSW.split(pattern);
            if (split.length <= 1 && newPSW.equals(newPSW.trim())) {
               if (!StringUtils.isNotBlank(newPSW) || this.isContainChineseChar(newPSW)) {
                  this.showFieldTips("newpsw", this.getVerifyMsg(), false);
                  this.showFieldTips("newpswrepead", "", true);
                  return;
               }
               Map<String, Object> verifyPwdResult = this.verifyPwdByStrategy(newPSW);
               // A null strategy result counts as a pass.
               if (verifyPwdResult != null && !(Boolean)verifyPwdResult.get("success")) {
                  this.showFieldTips("newpsw", verifyPwdResult.get("msg").toString(), false);
                  this.showFieldTips("newpswrepead", "", true);
                  return;
               }
               this.showFieldTips("newpsw", "", true);
               this.showFieldTips("newpswrepead", "", true);
            } else {
               this.showFieldTips("newpsw", this.getVerifyMsg(), false);
               this.showFieldTips("newpswrepead", "", true);
            }
         }
      }
   }

   /**
    * Reports a mismatch only when a new password has been typed. With newpsw blank, both tips are
    * cleared whatever the repeat field holds.
    */
   private void verifyRepeatpsw() {
      Object newpswrepead = this.getModel().getValue("newpswrepead");
      Object newpsw = this.getModel().getValue("newpsw");
      if (StringUtils.isNotBlank(newpsw) && !StringUtils.equals(newpsw.toString(), newpswrepead.toString())) {
         this.showFieldTips("newpswrepead", ResManager.loadKDString("两次输入密码不一致。", "PersonInformationPlugin_13", "bos-portal-plugin", new Object[0]), false);
         this.showFieldTips("newpsw", "", true);
      } else {
         this.showFieldTips("newpsw", "", true);
         this.showFieldTips("newpswrepead", "", true);
      }
   }

   /**
    * On success the validator's formatted number is written back into the field, so later steps
    * use the formatted form.
    */
   private void verifyPhone() {
      Object newPhone = this.getModel().getValue("newphone");
      if (StringUtils.isBlank(newPhone)) {
         this.showFieldTips("newphone", ResManager.loadKDString("请填写手机号。", "PersonInformationPlugin_14", "bos-portal-plugin", new Object[0]), false);
      } else {
         PhoneValidator phoneValidator = new PhoneValidator(newPhone.toString(), false);
         String errorMsg = phoneValidator.getErrorMsg();
         if (StringUtils.isNotEmpty(errorMsg)) {
            this.showFieldTips("newphone", ResManager.loadKDString("手机号格式错误，请重新输入。", "PersonInformationPlugin_15", "bos-portal-plugin", new Object[0]), false);
         } else {
            this.getModel().setValue("newphone", phoneValidator.getFormattedPhone());
            this.showFieldTips("newphone", "", true);
         }
      }
   }

   /**
    * Any value whose text does not parse as true, including null, is saved as not receiving
    * messages.
    */
   private void changeMsgSetting() {
      boolean receiveMsg = false;
      Object value = this.getModel().getValue("msgcheckbox");
      if (value != null && Boolean.parseBoolean(value.toString())) {
         receiveMsg = true;
      }
      NewPortalUtils.saveCommonSetting("receivemessage", receiveMsg);
   }

   /**
    * Saves one style field and then pushes it to the client. Toggling the master switch also
    * enables or disables the panel with the other style fields.
    */
   private void changeTableSetting(String name) {
      Object value = this.getModel().getValue(name);
      if ("tableallenable".equals(name)) {
         this.getView().setEnable(Boolean.TRUE.equals(value), new String[]{"tablestyleflexpanel0"});
      }
      NewPortalUtils.saveCommonSetting(name, value);
      this.modifyTableSetting(name);
   }

   /**
    * Always sends the master switch value first. When the switch is turned on, a second action
    * carries every non-empty style value under its client name. When another style field changes,
    * the second action carries just that one, even if the switch is off. For example, tablerowhigh
    * "2" is sent as rowHeightMode with the Integer 2, the only value converted from text.
    */
   private  void modifyTableSetting(String name){
      IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
      Object enable = this.getModel().getValue("tableallenable");
      proxy.addAction(MODIFY_TABLE_SETTING, enable);
      boolean allenable = enable != null && "true".equals(enable.toString());
      Map<String, Object> map = new HashMap<>();
      if ("tableallenable".equals(name) && allenable) {
         tableStyleColumnMap.forEach((key, param) -> {
               Object value = this.getModel().getValue(key);
               if (value != null && StringUtils.isNotEmpty(value.toString())) {
                  if ("tablerowhigh".equals(key)) {
                     value = Integer.valueOf(value.toString());
                  }
                  map.put(param, value);
               }
            });
         proxy.addAction(MODIFY_TABLE_SETTING, map);
      } else if(tableStyleColumnMap.containsKey(name)) {
         Object value = this.getModel().getValue(name);
         if (value != null && StringUtils.isNotEmpty(value.toString())) {
            if ("tablerowhigh".equals(name)) {
               value = Integer.valueOf(value.toString());
            }
            map.put(tableStyleColumnMap.get(name), value);
         }
         proxy.addAction(MODIFY_TABLE_SETTING, map);
      }
   }

   /**
    * Updates only the picture field of the current user through IUserService, which reports
    * success per UserParam. The first failure's message is shown and any later ones are ignored.
    */
   private void modifyPersonImg(String url) {
      List<UserParam> paramList = new ArrayList();
      UserParam user = new UserParam();
      user.setId(RequestContext.get().getCurrUserId());
      Map<String, Object> dataMap = new HashMap<>();
      dataMap.put("picturefield", url);
      user.setDataMap(dataMap);
      paramList.add(user);
      IUserService userService = (IUserService)ServiceFactory.getService(IUserService.class);
      userService.update(paramList);

      for (UserParam result : paramList) {
         if (!result.isSuccess()) {
            this.getView().showTipNotification(result.getMsg());
            break;
         }
      }

   }

   /**
    * Returns true for a blank value without a tip, leaving the empty case to changeEmail.
    * Otherwise it sets or clears the tip according to the format check and returns the result.
    */
   private boolean validateEmail() {
      Object email = this.getModel().getValue("newemail");
      if (StringUtils.isBlank(email)) {
         return true;
      } else {
         if (StringUtils.isEmail(email.toString())) {
            this.showFieldTips("newemail", "", true);
            return true;
         } else {
            this.showFieldTips("newemail", ResManager.loadKDString("邮箱格式不正确，请重新输入。", "PersonInformationPlugin_16", "bos-portal-plugin", new Object[0]), false);
            return false;
         }
      }
   }

   /**
    * Shows or clears a field tip. isHidden true marks the tip as a success, and every call in this
    * class that passes true also passes empty text; that pair is how tips are cleared.
    */
   private void showFieldTips(String field, String tips, boolean isHidden) {
      FieldTip fieldTip = new FieldTip();
      fieldTip.setFieldKey(field);
      LocaleString ls = new LocaleString(tips);
      fieldTip.setTip(ls.getLocaleValue());
      fieldTip.setSuccess(isHidden);
      this.getView().showFieldTip(fieldTip);
   }

   /**
    * Routes button clicks by key. The goback and btn_cancel keys return to the info tab without
    * touching inputs, while the vector keys go through returnPersonInfoTab, which also resets the
    * step flows.
    */
   public void click(EventObject evt) {
      super.click(evt);
      Object source = evt.getSource();
      if (source instanceof Button) {
         Button button = (Button)source;
         String key = button.getKey();
         // The id is passed as a string because changePassword(String) loads the user by it and
         // limitVerifyPswTime builds cache keys from it.
         String userId = RequestContext.get().getCurrUserId() + "";
         switch (key) {
            case "btn_psw":
               this.changePassword(userId);
               break;
            case "btn_getcode":
               this.getPhoneCode();
               break;
            case "btn_newphone":
               this.changePhone();
               break;
            case "btn_changephone":
               // Changing the phone, email or password always starts on the identity-verification
               // tab; sourceKey records which one was requested.
               this.showVerifyModeTab("btn_changephone");
               break;
            case "goback":
            case "goback1":
            case "goback11":
            case "goback12":
            case "btn_cancel":
            case "btn_cancel1":
            case "btn_cancel11":
            case "btn_cancel12":
            case "btn_cancelusername":
            case "btn_cancel2":
               this.showTab("tabpersoninfo");
               break;
            case "btn_changeemail":
               this.showVerifyModeTab("btn_changeemail");
               break;
            case "btn_submitemail":
               if (this.validateEmail()) {
                  this.changeEmail();
               }
               break;
            case "btn_changeusername":
               // Unlocks the username field and swaps its button for the save button.
               // btn_saveusername locks it again before saving.
               this.getView().setEnable(Boolean.TRUE, new String[]{"oldusername"});
               this.getView().setVisible(Boolean.FALSE, new String[]{"btn_changeusername"});
               this.getView().setVisible(Boolean.TRUE, new String[]{"btn_saveusername"});
               this.getView().updateView("btn_saveusername");
               break;
            case "btn_submitusername":
               this.saveUserName();
               break;
            case "btn_saveusername":
               this.getView().setEnable(Boolean.FALSE, new String[]{"oldusername"});
               this.getView().setVisible(Boolean.TRUE, new String[]{"btn_changeusername"});
               this.getView().setVisible(Boolean.FALSE, new String[]{"btn_saveusername"});
               this.saveUserName();
               break;
            case "btn_changepassword":
               this.showVerifyModeTab("btn_changepassword");
               break;
            case "btn_getoldcode":
               this.getOldPhoneCode();
               break;
            case "btn_verifyoldphone":
               this.verifyOldPhone();
               break;
            case "btn_getemailcode1":
               this.getOldEnailCode();
               break;
            case "btn_verifyoldemail":
               this.verifyOldEmail();
               break;
            case "btn_getemailcode":
               this.getEmailCode();
               break;
            case "ebuttonap":
               this.showTab("verifyoldemail");
               break;
            case "pbuttonap1":
               this.showTab("verifyoldphone");
               break;
            case "saveadminuser":
               // validateAdminUser may open a confirmation and return false; in that case saving
               // resumes from confirmCallBack.
               if (this.validateAdminUser()) {
                  this.saveAdminUser();
               }
               break;
            case "btn_del_qywxh":
            case "unbindqywx":
               // The unbinding itself happens in confirmCallBack when the user answers Yes to the
               // del_third_account dialog.
               this.getView().showConfirm(ResManager.loadKDString("解除绑定以后，您将无法使用当前企业微信账号登录。当前微信账号如有未处理任务，请登录系统处理。通过企业微信扫码或管理员同步微信账号可再次绑定。确认要解除绑定？",
                         "PersonInformationPlugin_66", "bos-portal-plugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del_third_account", this));
               break;
            case "phonevectorap":
            case "emailvectorap":
            case "pswvectorap":
            case "newphonevectorap":
            case "newemailvectorap":
            case "newpswvectorap":
               this.returnPersonInfoTab();
               break;
            // The send, next-step and confirm keys from here on drive the stepwise flow, while
            // btn_getcode, btn_newphone and the verify-old keys above drive the single-tab flow.
            case "sendphonecode":
               this.sendOldPhoneCode();
               break;
            case "phonenextstep":
               this.verifyOldPhoneCode();
               break;
            case "sendemailcode":
               this.sendOldEnailCode();
               break;
            case "emailnextstep":
               this.verifyOldEmailCode();
               break;
            case "pswnextstep":
               this.verifyOldPSW();
               break;
            case "sendnewphonecode":
               this.sendNewPhoneCode();
               break;
            case "newphoneconfirm":
               this.bindNewPhone();
               break;
            case "sendnewemailcode":
               this.sendNewEnailCode();
               break;
            case "newemailconfirm":
               this.bindNewEmail();
               break;
            case "newpswconfirm":
               this.changePSWConfirm();
               break;
            case "phoneimageap":
            case "emailimageap":
               // The clicked image's key names the image control to refresh, so each captcha image
               // can be refreshed from its own click.
               this.generatorCaptcha(key);
               break;
            case "bindkdaccount":
               this.showBindAccountProgress();
               break;
            case "unbindkdaccount":
               this.showTab("unbindtab");
               this.initUnbindTab();
               break;
            case "unbindvectorap":
            case "btncancel":
               this.showTab("tabthirdaccount");
               this.initThirdTab();
               break;
            case "unbindconfirm":
               // After unbinding, the third-party tab is shown and rebuilt, so the bind button
               // replaces the unbind controls once the relation is gone.
               this.unbindKdAccount();
               this.showTab("tabthirdaccount");
               this.initThirdTab();
               break;
            default:
               break;
         }
      }
      // Labels are checked separately because the same click listener serves the login-log label,
      // which opens the login-log selector.
      if (source instanceof Label) {
         String key = ((Label)source).getKey();
         if ("labelloginlog".equals(key)) {
            LoginLogF7Utils.showF7(this.getView());
         }
      }
   }

   /**
    * Reads the cloud customer-service configuration (JSON with app, app_str and serviceUrl), asks
    * the cloud platform to unbind the user, and only then deletes the local relation rows. An
    * exception in either step skips the rest and shows its message. A blank configuration returns
    * silently without unbinding.
    */
   private void unbindKdAccount() {
      try {
         String config = DefaultParameterService.getDefaultValueByKey("cloud_customer_service_config");
         if (org.apache.commons.lang3.StringUtils.isBlank(config)) {
            return;
         }
         Map<String, String> configData = (Map) JSONUtils.cast(config, HashMap.class);
         CloudPlatformConfigInfo cloudPlatformConfigInfo = new CloudPlatformConfigInfo();
         cloudPlatformConfigInfo.setAppId(configData.get("app"));
         cloudPlatformConfigInfo.setAppStr(configData.get("app_str"));
         cloudPlatformConfigInfo.setServiceUrl(configData.get("serviceUrl"));
         // The body carries the user id as erpId, the first relation's identity when there is one,
         // the product number when license info is available, and the account id as dc.
         Map<String, Object> body = new HashMap<>(8);
         body.put("erpId", RequestContext.get().getCurrUserId());
         ICloudUserRelationService cloudUserRelationService = new CloudUserRelationServiceImpl();
         DynamicObject[] data = cloudUserRelationService.getCloudUserRelation(RequestContext.get().getCurrUserId());
         if (data != null && data.length > 0) {
            body.put("identity", data[0].get("identity"));
         }
         Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
         if (productInfo != null) {
            body.put("code", productInfo.get("productNo"));
         }
         body.put("dc", RequestContext.get().getAccountId());
         CloudPlatformUtils.unbindCloudAccountByCloudPlatform(cloudPlatformConfigInfo, body);
         DeleteServiceHelper.delete("bos_cloud_user_relation", new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())});
      } catch (Exception e) {
         this.getView().showTipNotification(e.getMessage(), 2000);
      }
   }

   /**
    * Opens the binding form modally. closedCallBack matches its action id and rebuilds the
    * third-party tab when the form closes.
    */
   private void showBindAccountProgress() {
      FormShowParameter fsp = new FormShowParameter();
      fsp.setFormId("bos_account_binding");
      fsp.getOpenStyle().setShowType(ShowType.Modal);
      fsp.setCloseCallBack(new CloseCallBack(this, "bos_account_binding"));
      this.getView().showForm(fsp);
   }

   /**
    * Single-tab flow: sends a code to the phone on record (phoneCache), then starts the progress
    * bar and countdown for the old-phone button. A missing phone only shows a tip.
    */
   private void getOldPhoneCode() {
      String phone = this.getPageCache().get("phoneCache");
      if (StringUtils.isBlank(phone)) {
         this.getView().showTipNotification(ResManager.loadKDString("手机号为空，不能修改手机号。", "PersonInformationPlugin_39", "bos-portal-plugin", new Object[0]), 2000);
      } else {
         boolean result = this.sendMessage(phone);
         if (result) {
            this.getView().showSuccessNotification(this.getSendSuccessMsg(), 2000);
            this.startProgressAndCountDown("progressbarap1", "btn_getoldcode", "countdownap", "labelap1");
         }

      }
   }

   /**
    * Email counterpart of getOldPhoneCode; unlike the phone version, it shows no success notice
    * after sending.
    */
   private void getOldEnailCode() {
      String oldemail = this.getPageCache().get("emailCache");
      if (StringUtils.isBlank(oldemail)) {
         this.getView().showTipNotification(ResManager.loadKDString("邮箱为空，不能修改邮箱。", "PersonInformationPlugin_18", "bos-portal-plugin", new Object[0]), 2000);
      } else {
         boolean result = this.sendEmail(oldemail);
         if (result) {
            this.startProgressAndCountDown("emailprogressbarap1", "btn_getemailcode1", "email_countdownap", "email_labelap1");
         }

      }
   }

   /**
    * Deletes the user's IM mapping rows of the given type, clears the shown open id and hides the
    * delete button. The type is parsed as an int inside the try, so a parse failure, like any
    * other failure, is logged and reported rather than thrown.
    */
   private void delThirdAccount(String type) {
      try {
         long userId = RequestContext.get().getCurrUserId();
         DeleteServiceHelper.delete("bas_immapping", new QFilter[]{new QFilter("userid", "=", userId), new QFilter("imtype", "=", Integer.parseInt(type))});
         this.getView().getModel().setValue("qywxh_open_id", "");
         this.getView().setVisible(Boolean.FALSE, new String[]{"btn_del_qywxh"});
         this.getView().showSuccessNotification(ResManager.loadKDString("解除绑定成功", "PersonInformationPlugin_67", "bos-portal-plugin", new Object[0]));
      } catch (Exception e) {
         logger.info("解除绑定失败", e);
         this.getView().showErrorNotification(ResManager.loadKDString("解除绑定失败", "PersonInformationPlugin_68", "bos-portal-plugin", new Object[0]));
      }

   }

   /**
    * Hands the current user's admin tag to the selected transfer user inside one transaction and
    * then signs the current user out. A user without a tag gets an error and nothing changes. Any
    * exception marks the transaction for rollback and shows a failure notice.
    */
   private void saveAdminUser() {
      long userId = RequestContext.get().getCurrUserId();
      String selectedField = "admintag, user, transferor, transfertime";
      QFilter filter = new QFilter("user", "=", userId);
      // The finally block below closes the handle in every case, adding any close error as
      // suppressed to a throwable that is already propagating.
      TXHandle tx = TX.required();
      Throwable e = null;

      try {
         try {
            DynamicObject userAdminTag = BusinessDataServiceHelper.loadSingle("perm_useradmintags", selectedField, new QFilter[]{filter});
            if (userAdminTag != null) {
               // For ids in virtualAdminIDs, the transferor's account is disabled directly in
               // T_SEC_USER before the tag moves.
               if (virtualAdminIDs.contains(userId)) {
                  String sql = "UPDATE T_SEC_USER SET FENABLE = '0' WHERE FID = " + userId;
                  DB.execute(DBRoute.base, sql);
               }

               // The tag is trimmed because it is compared with "10" and parsed with
               // Long.parseLong below.
               String adminType = userAdminTag.getString("admintag").trim();
               DynamicObject user = (DynamicObject)this.getModel().getValue("transferuser");
               userAdminTag.set("user", user.getPkValue());
               userAdminTag.set("transferor", userId);
               userAdminTag.set("transfertime", TimeServiceHelper.now());
               SaveServiceHelper.save(new DynamicObject[]{userAdminTag});
               // For tags other than "10", the perm_admin row of that admin type with type "10" is
               // reassigned to the new user as well.
               if (!"10".equals(adminType)) {
                  DynamicObject adminObj = BusinessDataServiceHelper.loadSingle("perm_admin", "user", new QFilter[]{new QFilter("admintype", "=", Long.parseLong(adminType)), new QFilter("type", "=", "10")});
                  adminObj.set("user", user.getPkValue());
                  SaveServiceHelper.save(new DynamicObject[]{adminObj});
               }

               // Only when the old admin model is off and the tag is not "10": the new user joins
               // the level-1 admin group of the enabled scheme for this admin type, and the
               // transferor leaves it unless their id is in virtualAdminIDs.
               if (!PermissionServiceHelper.hasEnableOldAdmin() && !"10".equals(adminType)) {
                  DynamicObject enableScheme = BusinessDataServiceHelper.loadSingle("perm_adminscheme", "id", new QFilter[]{new QFilter("enable", "=", true)});
                  Long schemeId = enableScheme.getLong("id");
                  DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup", "id", new QFilter[]{new QFilter("adminscheme", "=", schemeId), new QFilter("admintype", "=", Long.parseLong(adminType)), new QFilter("level", "=", 1)});
                  Long adminGroupId = adminGroup.getLong("id");
                  if (!virtualAdminIDs.contains(userId)) {
                     DeleteServiceHelper.delete("perm_useradmingroup", new QFilter[]{new QFilter("user", "=", userId), new QFilter("usergroup", "=", adminGroupId)});
                  }

                  MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_useradmingroup");
                  DynamicObject userAdminGroup = new DynamicObject(dataEntityType);
                  userAdminGroup.set("user", user.getPkValue());
                  userAdminGroup.set("usergroup", adminGroupId);
                  SaveServiceHelper.save(new DynamicObject[]{userAdminGroup});
               }

               // Permission caches are cleared so the new assignments apply, then all sessions of
               // the transferor are removed with a logout description carrying the current date,
               // which ends this session too.
               PermissionServiceHelper.clearAllCache();
               this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PersonInformationPlugin_21", "bos-portal-plugin", new Object[0]));
               String date = DateUtils.getDate();
               String logOutDesc = ConstantsHelper.getAdminTransferLogOutDesc(date);
               SessionComService service = new SessionComServiceImpl();
               service.removeSessionByUserId(Lists.newArrayList(new String[]{String.valueOf(userId)}), logOutDesc, false);
               return;
            }
            // Reached only when the current user has no admin-tag row.
            this.getView().showErrorNotification(ResManager.loadKDString("此用户非根管理员，无法进行管理员转让", "PersonInformationPlugin_19", "bos-portal-plugin", new Object[0]));
         } catch (Exception exc) {
            tx.markRollback();
            logger.info("保存用户管理员映射关系失败", exc);
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "PersonInformationPlugin_20", "bos-portal-plugin", new Object[0]));
            return;
         }
      } catch (Throwable t) {
         e = t;
         throw t;
      } finally {
         if (tx != null) {
            if (e != null) {
               try {
                  tx.close();
               } catch (Throwable closeError) {
                  e.addSuppressed(closeError);
               }
            } else {
               tx.close();
            }
         }

      }

   }

   /**
    * Checks the chosen user in order: one must be selected, must hold no admin tag, must not be a
    * subsystem admin, must exist and must have a phone or an email. If the enabled scheme forbids
    * admins from business work, a confirm dialog opens and false is returned; a Yes answer then
    * saves through confirmCallBack without repeating these checks.
    */
   private boolean validateAdminUser() {
      DynamicObject user = (DynamicObject)this.getModel().getValue("transferuser");
      if (user == null) {
         this.getView().showTipNotification(ResManager.loadKDString("请选择用户。", "PersonInformationPlugin_22", "bos-portal-plugin", new Object[0]));
         return false;
      } else {
         QFilter filter = new QFilter("user", "=", user.getPkValue());
         boolean exists = QueryServiceHelper.exists("perm_useradmintags", new QFilter[]{filter});
         if (exists) {
            this.getView().showErrorNotification(ResManager.loadKDString("该用户已经是虚拟管理员，保存失败。", "PersonInformationPlugin_23", "bos-portal-plugin", new Object[0]));
            return false;
         } else {
            if (!PermissionServiceHelper.hasEnableOldAdmin()) {
               DynamicObject enableScheme = BusinessDataServiceHelper.loadSingle("perm_adminscheme", "id", new QFilter[]{new QFilter("enable", "=", true)});
               Long schemeId = enableScheme.getLong("id");
               // filter is extended in place, so the query looks for this user's memberships in
               // groups of the enabled scheme whose level is not 1.
               filter.and(new QFilter("usergroup.adminscheme", "=", schemeId)).and(new QFilter("usergroup.level", "!=", 1L));
               exists = QueryServiceHelper.exists("perm_useradmingroup", new QFilter[]{filter});
            } else {
               exists = QueryServiceHelper.exists("perm_admin", new QFilter[]{filter});
            }

            if (exists) {
               this.getView().showErrorNotification(ResManager.loadKDString("该用户已经是子系统管理员，保存失败。", "PersonInformationPlugin_24", "bos-portal-plugin", new Object[0]));
               return false;
            }
            DynamicObject userInfoByID = UserServiceHelper.getUserInfoByID((Long)user.getPkValue(), "phone, email");
            if (null == userInfoByID) {
               this.getView()
                  .showErrorNotification(ResManager.loadKDString("被转让的管理员不存在。", "TRANSFER_ADMIN_NOTEXIST", "bos-portal-plugin"));
               return false;
            }
            String propPhone = userInfoByID.getString("phone");
            String propEmail = userInfoByID.getString("email");
            if (StringUtils.isEmpty(propPhone) && StringUtils.isEmpty(propEmail)) {
               this.getView()
                  .showErrorNotification(ResManager.loadKDString("被转让的管理员，“手机”和“邮箱”不能同时为空，请至少输入一项。", "PHONE_OR_EMAIL_MUST_ONE", "bos-portal-plugin"));
               return false;
            }

            if (!this.isAllowAdminBizOperate()) {
               this.getView().showConfirm(ResManager.loadKDString("虚拟管理员不允许做业务，该用户会清空所有业务权限，是否继续？", "PersonInformationPlugin_25", "bos-portal-plugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmCallBack_isContinue", this));
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Handles three dialogs by callback id. Admin-transfer continuation and third-party unbinding
    * act only on Yes. The agreement-revoke dialog carries the record id as its custom value; on
    * Yes the agreement is revoked and the user is logged out.
    */
   public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
      super.confirmCallBack(messageBoxClosedEvent);
      String callBackId = messageBoxClosedEvent.getCallBackId();
      MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
      if ("confirmCallBack_isContinue".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxResult)) {
         this.saveAdminUser();
      } else if (callBackId.equals("del_third_account") && MessageBoxResult.Yes.equals(messageBoxResult)) {
         // Type "3" is the same imtype that initThirdTab loads when showing the binding.
         this.delThirdAccount("3");
      }
      if ("backout_comfirm".equals(callBackId)){
         String value = messageBoxClosedEvent.getCustomVaule();
         if (messageBoxResult.equals(MessageBoxResult.Yes)){
            IPrivacyPolicyService privacyPolicyService = new PrivacyPolicyServiceImpl();
            privacyPolicyService.backOut(value);
            // 注销
            LoginConfigUtils.loginOut(this.getView());
         }
      }

   }

   /**
    * Writes the edited username to the user record; both the submit and save buttons call this.
    * The license-group call runs before the save, as in the phone and email paths.
    */
   private void saveUserName() {
      long userId = RequestContext.get().getCurrUserId();
      DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
      Object username = this.getModel().getValue("oldusername");
      user.set("username", username.toString());
      LicenseServiceHelper.addUser2LicGroupDif(userId);
      SaveServiceHelper.save(user.getDataEntityType(), new Object[]{user});
      this.getView().showSuccessNotification(ResManager.loadKDString("修改用户名成功。", "PersonInformationPlugin_26", "bos-portal-plugin", new Object[0]), 2000);
   }

   /**
    * Single-tab flow: requires the code sent to the new email (checked by verifyCode under the
    * current titleValue) and refuses an address another user already has. It then pushes the email
    * to the Yzj user service, saves the user, records user history and updates emailCache, so the
    * next change compares against the new address.
    */
   private void changeEmail() {
      Object email = this.getModel().getValue("newemail");
      if (StringUtils.isBlank(email)) {
         this.getView().showTipNotification(ResManager.loadKDString("请先填写邮箱号。", "PersonInformationPlugin_27", "bos-portal-plugin", new Object[0]), 2000);
      } else {
         String newemail = email.toString();
         Object emailcode = this.getModel().getValue("emailcode");
         boolean checkResult = this.verifyCode(newemail, emailcode);
         if (!checkResult) {
            return;
         }

         long userId = RequestContext.get().getCurrUserId();
         boolean exists = this.existEmail(newemail, userId + "");
         if (exists) {
            this.getView().showTipNotification(ResManager.loadKDString("邮箱号已存在，修改失败。", "PersonInformationPlugin_29", "bos-portal-plugin", new Object[0]), 2000);
         } else {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            IYzjUserService service = YzjServiceFactory.getUserService();
            List<YzjUserModel> list = new ArrayList();
            YzjUserModel yzjUserModel = new YzjUserModel();
            yzjUserModel.setEmail(newemail);
            yzjUserModel.setOpenId(user.getString("useropenid"));
            list.add(yzjUserModel);
            service.update(list);
            user.set("email", newemail);
            LicenseServiceHelper.addUser2LicGroupDif(userId);
            SaveServiceHelper.save(user.getDataEntityType(), new Object[]{user});
            List<Long> userIds = new ArrayList();
            userIds.add(userId);
            UserHistoryUtils.saveUserHistory(userIds);
            this.getPageCache().put("emailCache", newemail);
            this.getModel().setValue("newemail", "");
            this.getModel().setValue("email", newemail);
            this.showTab("notificationpanel1");
         }
      }
   }
   /**
    * Single-tab flow: checks the code sent to the displayed phone and, if it is right, moves to
    * the tab for entering the new number.
    */
   private void verifyOldPhone() {
      String phone = this.getModel().getValue("phone").toString();
      Object phoneCode = this.getModel().getValue("oldphonecode");
      if (this.verifyCode(phone, phoneCode)) {
         this.showTab("tabgetcode");
      }

   }
   /**
    * Single-tab flow: checks the code sent to the old email and, if it is right, moves to the tab
    * for entering the new address.
    */
   private void verifyOldEmail() {
      String oldemail = this.getModel().getValue("oldemail").toString();
      Object oldemailcode = this.getModel().getValue("oldemailcode");
      if (this.verifyCode(oldemail, oldemailcode)) {
         this.showTab("tabchangeemail");
      }

   }

   /**
    * Checks a code for a phone or email against the distributed cache. Three wrong codes block
    * further tries until a new code is sent, because the send methods delete the counter. For
    * example, three wrong tries store 1, 2, 3, and a fourth stops at the counter without
    * comparing. A missing cached code, never sent or expired, asks for a code and is not counted
    * as an error.
    */
   private boolean verifyCode(String value, Object code) {
      int totalTimes = 0;
      String times = (String)this.cache.get(this.getVerifyTimeKey(value));
      if (times != null) {
         totalTimes = Integer.parseInt(times);
         if (totalTimes >= 3) {
            this.getView().showTipNotification(this.getErrorTimesMsg(), 2000);
            return false;
         }
      }

      // The key must match what the send methods wrote: titleValue from the page cache, a dash,
      // the value, then codenumber, for example phone-123codenumber. Both sides read the same
      // page-cache key, so they build the same string.
      String codeCache = (String)this.cache.get(this.getPageCache().get("titleValue") + "-" + value + "codenumber");
      if (StringUtils.isBlank(codeCache)) {
         this.getView().showTipNotification(this.getSendCodeMsg(), 2000);
         return false;
      } else if (StringUtils.isBlank(code)) {
         this.getView().showTipNotification(ResManager.loadKDString("验证码不能为空。", "PersonInformationPlugin_78", "bos-portal-plugin", new Object[0]), 2000);
         return false;
      } else if (!code.equals(codeCache)) {
         ++totalTimes;
         this.cache.put(this.getVerifyTimeKey(value), totalTimes + "");
         this.getView().showTipNotification(this.getErrorCodeMsg(), 2000);
         return false;
      } else {
         // A correct code clears the counter but leaves the code itself in the cache.
         this.cache.remove(this.getVerifyTimeKey(value));
         return true;
      }
   }

   /**
    * Single-tab counterpart of changeEmail for the phone: code check, uniqueness check, phone
    * update in the Yzj user service keyed by the user's open id, save, history, then reset of the
    * old and new phone fields.
    */
   private void changePhone() {
      Object phone = this.getModel().getValue("newphone");
      if (StringUtils.isBlank(phone)) {
         this.getView().showTipNotification(ResManager.loadKDString("请先填写手机号。", "PersonInformationPlugin_17", "bos-portal-plugin", new Object[0]), 2000);
      } else {
         String newPhone = phone.toString();
         Object phoneCode = this.getModel().getValue("phonecode");
         boolean checkResult = this.verifyCode(newPhone, phoneCode);
         if (!checkResult) {
            return;
         }

         long userId = RequestContext.get().getCurrUserId();
         boolean exists = this.existPhone(newPhone, userId + "");
         if (exists) {
            this.getView().showTipNotification(ResManager.loadKDString("手机号已存在，修改失败。", "PersonInformationPlugin_30", "bos-portal-plugin", new Object[0]), 2000);
         } else {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            IYzjUserService service = YzjServiceFactory.getUserService();
            List<Map<String, String>> lstUsers = new ArrayList();
            Map<String, String> mp = new HashMap();
            mp.put("openId",user.getString("useropenid"));
            mp.put("phone", newPhone);
            lstUsers.add(mp);
            service.updatePhone(lstUsers);
            user.set("phone", newPhone);
            LicenseServiceHelper.addUser2LicGroupDif(userId);
            SaveServiceHelper.save(user.getDataEntityType(), new Object[]{user});
            List<Long> userIds = new ArrayList();
            userIds.add(userId);
            UserHistoryUtils.saveUserHistory(userIds);
            this.getPageCache().put("phoneCache", newPhone);
            this.getModel().setValue("phone", newPhone);
            this.getModel().setValue("newphone", "");
            this.getModel().setValue("phonecode", "");
            this.getModel().setValue("oldphone",newPhone);
            this.getModel().setValue("oldphonecode","");
            this.cache.remove(newPhone);
            this.showFieldTips("newphone", "", true);
            this.showTab("notificationpanel");
         }
      }
   }

   /**
    * Returns whether another user, other than the one numbered administrator, already has this
    * phone. The query is skipped, and false returned, when PermissionServiceHelper.isAdminUser
    * reports the current user as admin of type "10". userId has to be numeric because it is parsed
    * with Long.parseLong.
    */
   private boolean existPhone(Object newPhone, String userId) {
      QFilter phoneFitler = new QFilter("phone", "=", newPhone);
      QFilter idFilter = new QFilter("id", "!=", StringUtils.isNotEmpty(userId) ? Long.valueOf(Long.parseLong(userId)) : userId);
      QFilter adminFilter = new QFilter("number", "!=", "administrator");
      boolean exists = false;
      if (!PermissionServiceHelper.isAdminUser(Long.parseLong(userId), "10")) {
         exists = QueryServiceHelper.exists("bos_user", new QFilter[]{phoneFitler, idFilter, adminFilter});
      }

      return exists;
   }

   /**
    * Same check as existPhone for the email address, with the same skip for an admin of type "10".
    */
   private boolean existEmail(Object newEmail, String userId) {
      QFilter emailFitler = new QFilter("email", "=", newEmail);
      QFilter idFilter = new QFilter("id", "!=", StringUtils.isNotEmpty(userId) ? Long.valueOf(Long.parseLong(userId)) : userId);
      QFilter adminFilter = new QFilter("number", "!=", "administrator");
      boolean exists = false;
      if (!PermissionServiceHelper.isAdminUser(Long.parseLong(userId), "10")) {
         exists = QueryServiceHelper.exists("bos_user", new QFilter[]{emailFitler, idFilter, adminFilter});
      }

      return exists;
   }

   /**
    * Single-tab flow: the new email must be present, well formed, different from emailCache and
    * unused. The progress bar and countdown start only after a successful send.
    */
   private void getEmailCode() {
      Object newemail = this.getModel().getValue("newemail");
      String oldemail = this.getPageCache().get("emailCache");
      if (StringUtils.isBlank(newemail)) {
         this.getView().showTipNotification(ResManager.loadKDString("请填写新邮箱号。", "PersonInformationPlugin_31", "bos-portal-plugin", new Object[0]), 2000);
      } else if (!StringUtils.isEmail(newemail.toString())) {
         this.getView().showTipNotification(ResManager.loadKDString("邮箱格式错误。", "PersonInformationPlugin_32", "bos-portal-plugin", new Object[0]), 2000);
      } else if (StringUtils.isNotBlank(oldemail) && StringUtils.equals(newemail.toString(), oldemail)) {
         this.getView().showTipNotification(ResManager.loadKDString("新邮箱号不能和原邮箱号一致。", "PersonInformationPlugin_33", "bos-portal-plugin", new Object[0]), 2000);
      } else {
         long userId = RequestContext.get().getCurrUserId();
         boolean exists = this.existEmail(newemail, userId + "");
         if (exists) {
            this.getView().showTipNotification(ResManager.loadKDString("邮箱号已存在。", "PersonInformationPlugin_34", "bos-portal-plugin", new Object[0]), 2000);
         } else {
            boolean result = this.sendEmail(newemail.toString());
            if (result) {
               this.startProgressAndCountDown("emailprogressbarap", "btn_getemailcode", "email_newcountdownap", "email_newlabelap1");
            }

         }
      }
   }

   /**
    * Single-tab flow: the new phone must be present, pass PhoneValidator, differ from phoneCache
    * and be unused. The progress bar and countdown start only after a successful send.
    */
   private void getPhoneCode() {
      Object newPhone = this.getModel().getValue("newphone");
      String phone = this.getPageCache().get("phoneCache");
      if (StringUtils.isBlank(newPhone)) {
         this.getView().showTipNotification(ResManager.loadKDString("请填写新手机号。", "PersonInformationPlugin_35", "bos-portal-plugin", new Object[0]), 2000);
      } else {
         PhoneValidator phoneValidator = new PhoneValidator(newPhone.toString(), false);
         String errorMsg = phoneValidator.getErrorMsg();
         if (StringUtils.isNotEmpty(errorMsg)) {
            this.getView().showTipNotification(ResManager.loadKDString("手机号格式错误，请重新输入。", "PersonInformationPlugin_15", "bos-portal-plugin", new Object[0]), 2000);
         } else if (StringUtils.isNotBlank(phone) && StringUtils.equals(newPhone.toString(), phone)) {
            this.getView().showTipNotification(ResManager.loadKDString("新手机号不能和原手机号一致。", "PersonInformationPlugin_36", "bos-portal-plugin", new Object[0]), 2000);
         } else {
            long userId = RequestContext.get().getCurrUserId();
            boolean exists = this.existPhone(newPhone, userId + "");
            if (exists) {
               this.getView().showTipNotification(ResManager.loadKDString("手机号已存在。", "PersonInformationPlugin_37", "bos-portal-plugin", new Object[0]), 2000);
            } else {
               boolean result = this.sendMessage(newPhone.toString());
               if (result) {
                  this.getView().showSuccessNotification(this.getSendSuccessMsg(), 2000);
                  this.startProgressAndCountDown("progressbarap", "btn_getcode", "phone_newcountdownap", "phone_newlabelap");
               }

            }
         }
      }
   }

   /**
    * Clears the tips of the three fields on the single-tab password panel.
    */
   private void hideFieldTips() {
      this.showFieldTips("newpswrepead", "", true);
      this.showFieldTips("newpsw", "", true);
      this.showFieldTips("oldpsw", "", true);
   }

   /**
    * Single-tab password change: checks the old password with the lockout counter, validates the
    * new one, and changes it through UserServiceHelper.changePsw, which takes the old password
    * too. On success the inputs are cleared, the success panel shows, and the login-password cache
    * entries for the username, phone and email are removed.
    */
   private void changePassword(String userId) {
      DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
      Object oldPswObj = this.getModel().getValue("oldpsw");
      if (StringUtils.isBlank(oldPswObj)) {
         this.showFieldTips("oldpsw", ResManager.loadKDString("旧密码不能为空", "PersonInformationPlugin_10", "bos-portal-plugin", new Object[0]), false);
      } else {
         String oldpsw = oldPswObj.toString();
         String dbPsw = user.getString("password");
         int limitTime = this.limitVerifyPswTime(userId, dbPsw, oldpsw);
         // 1 to 9 means a wrong old password, 10 or more means locked for 30 minutes, and 0 means
         // correct.
         if (limitTime > 0 && limitTime < 10) {
            this.getView().showTipNotification(ResManager.loadKDString("旧密码错误，请重新输入。", "PersonInformationPlugin_38", "bos-portal-plugin", new Object[0]), 2000);
         } else if (limitTime >= 10) {
            this.getView().showTipNotification(ResManager.loadKDString("旧密码输错超过10次，请30分钟后再试。", "PersonInformationPlugin_79", "bos-portal-plugin", new Object[0]), 2000);
         } else {
            String newpsw = this.getModel().getValue("newpsw").toString();
            Object newpswrepead = this.getModel().getValue("newpswrepead");
            // Checks stop at the first failure, in this order: same as old, blank, tenant default
            // password, repeat mismatch, whitespace, characters above U+00FF, contains username,
            // phone or email, then the strategy.
            if (StringUtils.equals(newpsw, oldpsw)) {
               this.showFieldTips("newpsw", ResManager.loadKDString("新密码不能与旧密码相同。", "PersonInformationPlugin_73", "bos-portal-plugin", new Object[0]), false);
               this.showFieldTips("newpswrepead", "", true);
            } else if (StringUtils.isBlank(newpsw)) {
               this.showFieldTips("newpsw", ResManager.loadKDString("新密码不能为空", "PersonInformationPlugin_72", "bos-portal-plugin", new Object[0]), false);
            } else if (StringUtils.equals(newpsw, PswStrategyUtils.getUserDefaultPsw(RequestContext.get().getTenantId()))) {
               this.showFieldTips("newpsw", ResManager.loadKDString("新密码不能为初始密码。", "PersonInformationPlugin_12", "bos-portal-plugin", new Object[0]), false);
               this.showFieldTips("newpswrepead", "", true);
            } else if (!StringUtils.equals(newpsw, newpswrepead.toString())) {
               this.showFieldTips("newpswrepead", ResManager.loadKDString("两次输入密码不一致。", "PersonInformationPlugin_13", "bos-portal-plugin", new Object[0]), false);
               this.showFieldTips("newpsw", "", true);
            } else {
               String pattern = "\\s{1,}";
               String[] split = newpsw.split(pattern);
               if (split.length <= 1 && newpsw.equals(newpsw.trim())) {
                  if (StringUtils.isNotBlank(newpsw) && StringUtils.isNotBlank(newpswrepead) && !this.isContainChineseChar(newpsw)) {
                     String userName = user.getString("username");
                     // Containment is a plain case-sensitive substring test; for example, username
                     // "li" rejects "Olive9".
                     if (StringUtils.isNotBlank(newpsw) && StringUtils.isNotBlank(userName) && newpsw.contains(userName)) {
                        this.getView().showTipNotification(ResManager.loadKDString("密码不能包含用户名。", "PersonInformationPlugin_40", "bos-portal-plugin", new Object[0]));
                        return;
                     }
                     String phone = user.getString("phone");
                     if (StringUtils.isNotBlank(newpsw) && StringUtils.isNotBlank(phone) && newpsw.contains(phone)) {
                        this.getView().showTipNotification(ResManager.loadKDString("密码不能包含手机号。", "PersonInformationPlugin_41", "bos-portal-plugin", new Object[0]));
                        return;
                     }
                     String email = user.getString("email");
                     if (StringUtils.isNotBlank(newpsw) && StringUtils.isNotBlank(email) && newpsw.contains(email)) {
                        this.getView().showTipNotification(ResManager.loadKDString("密码不能包含邮箱。", "PersonInformationPlugin_42", "bos-portal-plugin", new Object[0]));
                        return;
                     } else {
                        Map<String, Object> verifyPwdResult = this.verifyPwdByStrategy(newpsw);
                        if (verifyPwdResult != null && !(Boolean)verifyPwdResult.get("success")) {
                           this.getView().showTipNotification(verifyPwdResult.get("msg").toString());
                           return;
                        } else {
                           Map<String, Object> changePswMap = UserServiceHelper.changePsw(Long.parseLong(userId), oldpsw, newpsw);
                           // Only an explicit Boolean false counts as failure; a missing or
                           // non-Boolean success entry is handled as success.
                           if (changePswMap.get("success") instanceof Boolean && !(Boolean)changePswMap.get("success")) {
                              this.getView().showTipNotification(changePswMap.get("msg").toString(), 2000);
                           } else {
                              this.getModel().setValue("oldpsw", "");
                              this.getModel().setValue("newpsw", "");
                              this.getModel().setValue("newpswrepead", "");
                              this.showFieldTips("oldpsw", "", true);
                              this.showTab("notificationpanel2");
                              // Removes the local cache entries keyed by username, phone and
                              // email, each followed by s_login_password.
                              this.removePasswordCache(userName, phone, email);
                              PortalLogUtils.addLog("bos_user", "83bfebc8000037ac", "modifyPassword", new MultiLangEnumBridge("修改密码", "PersonInformationPlugin_43", "bos-portal-plugin"), new MultiLangEnumBridge("修改密码成功", "PersonInformationPlugin_44", "bos-portal-plugin"));
                           }

                        }
                     }
                  } else {
                     this.showFieldTips("newpsw", this.getVerifyMsg(), false);
                     this.showFieldTips("newpswrepead", "", true);
                  }
               } else {
                  this.showFieldTips("newpsw", this.getVerifyMsg(), false);
                  this.showFieldTips("newpswrepead", "", true);
               }
            }
         }
      }
   }

   /**
    * Checks a password and keeps a per-user failure count in the shared cache. Returns 0 on a
    * match, the new count after a miss, or the stored count unchecked while locked. Each miss
    * refreshes a 30-minute marker. From 10, the password is not checked while the marker lives;
    * once it expires the count is treated as 9, so one more miss locks again. For example, the
    * 10th miss stores 10, a try 20 minutes later returns 10, and a try 31 minutes after the last
    * miss is checked.
    */
   private int limitVerifyPswTime(String userId, String dbPsw, String oldpsw) {
      int totalTimes = 0;
      String times = (String)this.cache.get(this.getVerifyTimeKey(userId + "_oldpsw_"));
      if (times != null) {
         totalTimes = Integer.parseInt(times);
         if (totalTimes >= 10) {
            String after30min = (String)this.cache.get(this.getVerifyTimeKey(userId + "_limitTime_"));
            if (after30min != null) {
               return totalTimes;
            }

            totalTimes = 9;
         }
      }

      String oldPswStr = EncryptUtils.encryptPSW(oldpsw);
      // A stored hash can be in the unsalted EncryptUtils form or the salted form; matching either
      // one counts as correct.
      boolean isCheckPswFail = !oldPswStr.equals(dbPsw) && !PasswordEncryptUtil.checkPasswordWithSalt(LoginUtils.getCorrectUserIDSalt(userId), oldpsw, dbPsw);
      if (isCheckPswFail) {
         ++totalTimes;
         // The count is stored with an Integer.MAX_VALUE-second lifetime, so only a correct
         // password or the reset to 9 lowers it.
         this.cache.put(this.getVerifyTimeKey(userId + "_oldpsw_"), totalTimes + "", Integer.MAX_VALUE, TimeUnit.SECONDS);
         this.cache.put(this.getVerifyTimeKey(userId + "_limitTime_"), "true", 30, TimeUnit.MINUTES);
         return totalTimes;
      } else {
         // A match removes both the counter and the marker, so the next miss starts again from 1.
         this.cache.remove(this.getVerifyTimeKey(userId + "_oldpsw_"));
         this.cache.remove(this.getVerifyTimeKey(userId + "_limitTime_"));
         return 0;
      }
   }

   /**
    * Returns whole seconds until the next local midnight, used as the lifetime of the daily send
    * counters. The Calendar fields are DAY_OF_YEAR (6), HOUR_OF_DAY (11), SECOND (13), MINUTE (12)
    * and MILLISECOND (14). For example, at 23:00:00 it returns 3600, and at 00:00:01 it returns
    * 86399.
    */
   public int getSecondsNextDay() {
      Calendar cal = Calendar.getInstance();
      cal.add(6, 1);
      cal.set(11, 0);
      cal.set(13, 0);
      cal.set(12, 0);
      cal.set(14, 0);
      long seconds = (cal.getTimeInMillis() - System.currentTimeMillis()) / 1000L;
      return (int)seconds;
   }

   /**
    * Sends a six-digit code to the email and records it. Refuses when the email channel is off,
    * when a resend lock exists for this titleValue and address, or when the address has already
    * had 10 codes since midnight. Otherwise it raises the daily count, resets the wrong-code
    * counter, stores the code, sends the mail and writes an app log entry.
    */
   private boolean sendEmail(String email) {
      RequestContext requestContext = RequestContext.get();
      Account account = AccountUtils.getAccountById(requestContext.getAccountId());
      int msgTimeout = LoginMessageUtils.getMsgTimeout(account);
      if (!SmsService.isMsgChannelEnable(account, "email")) {
         this.getView().showTipNotification(ResManager.loadKDString("请联系管理员启用电子邮件通知。", "PersonInformationPlugin_74", "bos-portal-plugin", new Object[0]), 2000);
         return false;
      } else {
         String titleValue = this.getPageCache().get("titleValue");
         String phoneCodeCache = (String)this.cache.get(titleValue + "-" + email);
         // The lock entry exists only within the message timeout after a send, so this blocks a
         // second send to the same address for the same purpose within that time.
         if (StringUtils.isNotBlank(phoneCodeCache)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s秒内不能重复发送验证码。", "PersonInformationPlugin_123", "bos-portal-plugin", new Object[0]), msgTimeout), 2000);
            return false;
         } else {
            // The daily counter key uses only the address, so sends for every purpose share one
            // limit of 10 per address per day.
            String total = (String)this.cache.get(email + "getcodetimes");
            int totalCount = 0;
            if (total != null) {
               totalCount = Integer.parseInt(total);
               if (totalCount >= 10) {
                  this.getView().showTipNotification(ResManager.loadKDString("超过每日发送邮件次数限制。", "PersonInformationPlugin_52", "bos-portal-plugin", new Object[0]), 2000);
                  return false;
               }
            }

            // The count is raised before sending, so a send that fails afterwards still uses one
            // of the 10.
            ++totalCount;
            this.cache.put(email + "getcodetimes", String.valueOf(totalCount), this.getSecondsNextDay());
            // Deleting the wrong-code counter gives each new code three fresh tries in verifyCode
            // and verifyCodeNew.
            this.cache.remove(this.getVerifyTimeKey(email));
            IMessageService service = (IMessageService)ServiceFactory.getService("IMessageService");
            ShortMessageInfo msgInfo = new ShortMessageInfo();
            msgInfo.setCountryCode("86");
            SecureRandom random = new SecureRandom();
            // nextInt(1000000) gives 0 to 999999. Prefixing five zeros and keeping the last six
            // characters pads it: 42 becomes 0000042 and then 000042.
            int pCode = random.nextInt(1000000);
            String pCodeStr = "00000" + pCode;
            pCodeStr = pCodeStr.substring(pCodeStr.length() - 6);
            pCodeStr = this.modifyPhoneCode(pCodeStr);
            // The titleValue-address entry is the resend lock and expires after the message
            // timeout. The codenumber entry, stored with a timeout of 300, is what verifyCode and
            // verifyCodeNew compare against.
            this.cache.put(titleValue + "-" + email, pCodeStr);
            this.cache.expireAfter(titleValue + "-" + email, msgTimeout);
            this.cache.put(titleValue + "-" + email + "codenumber", pCodeStr, 300);
            EmailInfo emailInfo = new EmailInfo();
            emailInfo.setContentMimeType("TEXT");
            List<String> receivers = new ArrayList();
            receivers.add(email);
            emailInfo.setReceiver(receivers);
            emailInfo.setTitle(ResManager.loadKDString("邮箱变更验证码", "PersonInformationPlugin_47", "bos-portal-plugin", new Object[0]));
            String content = String.format(ResManager.loadKDString("验证码：%s，来自修改个人账号信息。", "PersonInformationPlugin_48", "bos-portal-plugin", new Object[0]), pCodeStr);
            emailInfo.setContent(content);
            service.sendEmail(emailInfo);
            AppLogParams appLogParams = this.initParams(account, email, "email");
            LoginLogUtils.addAppLog(appLogParams);
            return true;
         }
      }
   }

   /**
    * SMS counterpart of sendEmail with the same lock, daily limit of 10 and code format. It checks
    * the SMS channel with isSmsEnable, and the success notice is left to its callers.
    */
   private boolean sendMessage(String phone) {
      RequestContext requestContext = RequestContext.get();
      Account account = AccountUtils.getAccountById(requestContext.getAccountId());
      if (!SmsService.isSmsEnable(account)) {
         this.getView().showTipNotification(ResManager.loadKDString("请联系管理员启用短信通知。", "PersonInformationPlugin_69", "bos-portal-plugin", new Object[0]), 2000);
         return false;
      } else {
         int msgTimeout = LoginMessageUtils.getMsgTimeout(account);
         String titleValue = this.getPageCache().get("titleValue");
         String phoneCodeCache = (String)this.cache.get(titleValue + "-" + phone);
         if (StringUtils.isNotBlank(phoneCodeCache)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s秒内不能重复发送验证码。", "PersonInformationPlugin_123", "bos-portal-plugin", new Object[0]), msgTimeout), 2000);
            return false;
         } else {
            String total = (String)this.cache.get(phone + "getcodetimes");
            int totalCount = 0;
            if (total != null) {
               totalCount = Integer.parseInt(total);
               if (totalCount >= 10) {
                  this.getView().showTipNotification(ResManager.loadKDString("超过每日发送短信次数限制。", "PersonInformationPlugin_46", "bos-portal-plugin", new Object[0]), 2000);
                  return false;
               }
            }

            ++totalCount;
            this.cache.put(phone + "getcodetimes", String.valueOf(totalCount), this.getSecondsNextDay());
            IMessageService service = (IMessageService)ServiceFactory.getService("IMessageService");
            ShortMessageInfo msgInfo = new ShortMessageInfo();
            msgInfo.setCountryCode("86");
            SecureRandom random = new SecureRandom();
            int pCode = random.nextInt(1000000);
            String pCodeStr = "00000" + pCode;
            pCodeStr = pCodeStr.substring(pCodeStr.length() - 6);
            pCodeStr = this.modifyPhoneCode(pCodeStr);
            // The code is inserted into the localized message text before it is sent.
            String message = String.format(ResManager.loadKDString("验证码：%s，来自修改个人账号信息，5分钟内有效。", "PersonInformationPlugin_49", "bos-portal-plugin", new Object[0]), pCodeStr);
            msgInfo.setMessage(message);
            this.cache.put(titleValue + "-" + phone, pCodeStr);
            this.cache.expireAfter(titleValue + "-" + phone, msgTimeout);
            this.cache.put(titleValue + "-" + phone + "codenumber", pCodeStr, 300);
            this.cache.remove(this.getVerifyTimeKey(phone));
            List<String> phones = new ArrayList();
            phones.add(phone);
            msgInfo.setPhone(phones);
            msgInfo.setSignature(ResManager.loadKDString("示例", "PersonInformationPlugin_51", "bos-portal-plugin", new Object[0]));
            service.sendShortMessage(msgInfo, Boolean.FALSE);
            AppLogParams appLogParams = this.initParams(account, phone, "phone");
            LoginLogUtils.addAppLog(appLogParams);
            return true;
         }
      }
   }

   /**
    * Builds the app log entry for a sent code. The subject is the login user name when that name
    * is in the admin list, otherwise the phone or email the code went to; the client is web.
    */
   private AppLogParams initParams(Account account, String phone, String type) {
      String userName = RequestContext.get().getUserName();
      boolean isAdmin = AdminUtils.getAdminList().contains(userName);
      AppLogParams appLogParams = new AppLogParams(account, isAdmin ? userName : phone, type, true, LoginClientEnum.WEB.name().toLowerCase(), " ");
      appLogParams.setOpName(ResManager.loadKDString("个人设置", "PersonInformationPlugin_125", "bos-portal-plugin"));
      appLogParams.setAdmin(isAdmin);
      return appLogParams;
   }

   /**
    * Every panel is a tab of the single tab control tabap, so switching panels means activating a
    * tab key.
    */
   private void showTab(String key) {
      Tab tab = (Tab)this.getControl("tabap");
      tab.activeTab(key);
   }

   /**
    * Makes sure no two neighbouring digits of the code are equal. Scanning left to right, a digit
    * equal to its left neighbour is raised by one, and 9 wraps to 0 because the character after
    * '9' is ':'. For example, 112233 becomes 123234 and 000099 becomes 010190. Each change only
    * makes the right digit differ from the left one, so the result has no equal neighbours.
    */
   private String modifyPhoneCode(String msg) {
      char[] chars = msg.toCharArray();

      for(int i = 0; i < msg.length() - 1; ++i) {
         if (chars[i] == chars[i + 1]) {
            ++chars[i + 1];
            if (chars[i + 1] == ':') {
               chars[i + 1] = '0';
            }
         }
      }

      StringBuilder sb = new StringBuilder();
      sb.append(chars);
      msg = sb.toString();
      return msg;
   }

   /**
    * Shows the tab for the clicked menu item; ids not handled here are treated as plugin menus.
    * Every click ends with clearInputData, so leaving a step flow through the menu discards its
    * inputs, flags and countdowns.
    */
   public void listboxClick(ListboxEvent event) {
      String itemId = event.getItemId();
      switch (itemId) {
         case "changeUserInfo":
            this.showTab("tabpersoninfo");
            break;
         case "changeUserPsw":
            this.showTab("tabpsw");
            break;
         case "changeUserTimezone":
            this.showTab("tabtimezone");
            break;
         case "formatUserEdit":
            this.showTab("formatuser");
            this.hideFieldTips();
            break;
         case "adminTransfer":
            this.showTab("tab_admintransfer");
            break;
         case "thirdAccount":
            this.showTab("tabthirdaccount");
            this.initThirdTab();
            break;
         case "msgSetting":
            this.showTab("msgsetting");
            break;
         case "TableStyleSetting":
            this.showTab("table_style_setting");
            break;
            case "privacyPolicy":
               this.showTab("privacypolicytab");
            break;
         default:
            this.customMenuClick(itemId);
      }
      this.clearInputData();
   }

   /**
    * Opens the plugin form for a custom menu inside the tab control. The page id combines the form
    * id with this view's page id, so a repeat click finds the existing view and activates it
    * rather than opening another tab. Ids with no stored form id are ignored.
    */
   private void customMenuClick(String itemdId) {
      String customMenu = this.getPageCache().get("personalInfoCustomMenu");
      if (customMenu == null) {
         return;
      }
      Map<String, String> dataMap = (Map) SerializationUtils.fromJsonString(customMenu, Map.class);
      String formId = dataMap.get(itemdId);
      if (formId == null) {
         return;
      }
      String pageId = String.format("personInfoCustomMenu_%s_%s", formId, this.getView().getPageId());
      IFormView viewNoPlugin = this.getView().getViewNoPlugin(pageId);
      if (viewNoPlugin != null) {
         viewNoPlugin.activate();
         this.getView().sendFormAction(viewNoPlugin);
      } else {
         FormShowParameter fsp = new FormShowParameter();
         fsp.setFormId(formId);
         fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
         fsp.getOpenStyle().setTargetKey("tabap");
         fsp.setPageId(pageId);
         this.getView().showForm(fsp);
      }
   }

   /**
    * Empty body; calls have no effect.
    */
   @Deprecated
   public void writeLog(String bizAppId, String entityId, String opName, String opDesc) {
   }

   /**
    * Limits the transfer-user selector to users of usertype 1 who are not already admins. The
    * excluded ids are the admin-tag holders plus either members of any group in an enabled admin
    * scheme (new model) or perm_admin users (old model).
    */
   public void beforeF7Select(BeforeF7SelectEvent evt) {
      String propName = evt.getProperty().getName();
      if ("transferuser".equals(propName)) {
         String sql;
         if (!PermissionServiceHelper.hasEnableOldAdmin()) {
            sql = "SELECT DISTINCT a.fuserid FROM t_perm_useradmingroup a INNER JOIN t_perm_admingroup p ON a.fadmingroupid  = p.fid INNER JOIN t_perm_adminscheme pa ON pa.fid = p.fadminscheme WHERE pa.fenable = '1' UNION SELECT FUSERID FROM T_PERM_USERADMINTAG";
         } else {
            sql = "SELECT FUSERID FROM T_PERM_ADMIN UNION SELECT FUSERID FROM T_PERM_USERADMINTAG ";
         }

         List<Long> adminUserIDs = (List)DB.query(DBRoute.permission, sql, new ResultSetHandler<List<Long>>() {
            public List<Long> handle(ResultSet rs) throws SQLException {
               List<Long> users = new ArrayList(rs.getRow());

               try {
                  while(rs.next()) {
                     Long userID = rs.getLong("FUSERID");
                     users.add(userID);
                  }

                  return users;
               } catch (SQLException e) {
                  // SQL errors while reading rows are rethrown as KDException with the SQL error
                  // code.
                  throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
               }
            }
         });
         QFilter userFilter = (new QFilter("id", "not in", adminUserIDs)).and("usertype", "=", "1");
         evt.getCustomQFilters().add(userFilter);
      }

   }

   /**
    * Reads the business-work flag of the enabled admin scheme. Returns false when no scheme is
    * enabled, which makes validateAdminUser ask for confirmation.
    */
   public boolean isAllowAdminBizOperate() {
      boolean result = false;
      DynamicObject enableScheme = BusinessDataServiceHelper.loadSingle("perm_adminscheme", "isallowbizoperate", new QFilter[]{new QFilter("enable", "=", true)});
      if (enableScheme != null)
         result = enableScheme.getBoolean("isallowbizoperate");
      return result;
   }

   /**
    * Delegates to the shared strategy check, whose map carries success and msg; callers treat a
    * null map as a pass.
    */
   private Map<String, Object> verifyPwdByStrategy(String newpsw) {
      return PswStrategyCommonUtil.verifyPwdByStrategy(newpsw);
   }

   /**
    * Removes local cache entries named by each identifier followed by s_login_password; for
    * example, user1 becomes user1s_login_password.
    */
   private void removePasswordCache(String fusername, String fphone, String femail) {
      String loginPswKey = "s_login_password";
      LocalCacheUtils.remove(fusername + loginPswKey);
      LocalCacheUtils.remove(fphone + loginPswKey);
      LocalCacheUtils.remove(femail + loginPswKey);
   }

   /**
    * When the picture was changed during this page's life, hands the current picture value to the
    * parent view under userImage.
    */
   public void beforeClosed(BeforeClosedEvent e) {
      super.beforeClosed(e);
      String userImageChanged = this.getPageCache().get("userImageChanged");
      if (userImageChanged != null) {
         Object address = this.getModel().getValue("picturefield");
         Map<String, Object> map = new HashMap<>();
         map.put("userImage", address);
         this.getView().returnDataToParent(map);
      }
   }

   /**
    * Starts a change flow. It stores the starting button as sourceKey, a localized title, and the
    * titleValue that scopes verification codes (phone, email or resetPwd). The default proof is
    * the phone when one is on record and the tenant is not a global deployment, else the email
    * when one is on record, else the password. For example, a user with only an email gets email
    * verification.
    */
   private void showVerifyModeTab(String sourceKey) {
      String phone = this.getPageCache().get("phoneCache");
      String email = this.getPageCache().get("emailCache");
      boolean isPhoneNotEmpty = StringUtils.isNotEmpty(phone);
      boolean isEmailNotEmpty = StringUtils.isNotEmpty(email);
      this.getPageCache().put(SOURCE_KEY, sourceKey);
      String verifymode;
      boolean isGlobalDeploy = GlobalDeployUtils.isGlobalDeploy(RequestContext.get().getTenantId());
      if (!isGlobalDeploy && isPhoneNotEmpty) {
         verifymode = VerifyModeEnum.PHONE.getType();
      } else if (isEmailNotEmpty) {
         verifymode = VerifyModeEnum.EMAIL.getType();
      } else {
         verifymode = VerifyModeEnum.PASSWORD.getType();
      }

      String title = "";
      String titleValue = "";
      if ("btn_changephone".equals(sourceKey)) {
         title = isPhoneNotEmpty ? ResManager.loadKDString("更改手机号", "PersonInformationPlugin_81", "bos-portal-plugin", new Object[0]) : ResManager.loadKDString("绑定手机号", "PersonInformationPlugin_82", "bos-portal-plugin", new Object[0]);
         titleValue = "phone";
      } else if ("btn_changeemail".equals(sourceKey)) {
         title = isEmailNotEmpty ? ResManager.loadKDString("更改邮箱", "PersonInformationPlugin_83", "bos-portal-plugin", new Object[0]) : ResManager.loadKDString("绑定邮箱", "PersonInformationPlugin_84", "bos-portal-plugin", new Object[0]);
         titleValue = "email";
      } else if ("btn_changepassword".equals(sourceKey)) {
         title = ResManager.loadKDString("修改密码", "PersonInformationPlugin_85", "bos-portal-plugin", new Object[0]);
         titleValue = "resetPwd";
      }

      this.getPageCache().put("title", title);
      this.getPageCache().put("titleValue", titleValue);
      this.showVerifyTab(verifymode);
   }

   /**
    * Shows the tab for the chosen mode and fills its title, mode combo and prefilled value. The
    * combo always offers password; phone is listed only outside global deployment with a phone on
    * record, and email only with an email on record. For a password change verified by password,
    * step one is skipped: the password-change tab shows at once with its own combo and title.
    */
   private void showVerifyTab(String verifymode) {
      String title = this.getPageCache().get("title");
      String phone = this.getPageCache().get("phoneCache");
      String email = this.getPageCache().get("emailCache");
      Map<String, String> tabInfoMap = tabKeyMap.get(verifymode);
      String sourceKey = this.getPageCache().get("sourceKey");
      String verifymodeKey = tabInfoMap.get("verifymodeKey");
      String titleKey = tabInfoMap.get("titleKey");
      // "3" is the value the password combo item carries below; with btn_changepassword the old
      // password is then checked on the same tab as the new one.
      if ("btn_changepassword".equals(sourceKey) && "3".equals(verifymode)) {
         this.showTab("changepsw");
         verifymodeKey = "pswverifymode_new";
         titleKey = "newpswtitle";
      } else {
         this.showTab(tabInfoMap.get("tabKey"));
      }

      // The labels depend on which value is being changed, so the one being replaced reads as the
      // old one.
      if ("btn_changephone".equals(sourceKey)) {
         this.getModel().setValue("phonelabel", ResManager.loadKDString("旧手机号", "PersonInformationPlugin_115", "bos-portal-plugin", new Object[0]));
         this.getModel().setValue("emaillabel", ResManager.loadKDString("邮箱账号", "PersonInformationPlugin_116", "bos-portal-plugin", new Object[0]));
      } else if ("btn_changeemail".equals(sourceKey)) {
         this.getModel().setValue("phonelabel", ResManager.loadKDString("手机号", "PersonInformationPlugin_113", "bos-portal-plugin", new Object[0]));
         this.getModel().setValue("emaillabel", ResManager.loadKDString("旧邮箱账号", "PersonInformationPlugin_114", "bos-portal-plugin", new Object[0]));
      } else if ("btn_changepassword".equals(sourceKey)) {
         this.getModel().setValue("phonelabel", ResManager.loadKDString("手机号", "PersonInformationPlugin_113", "bos-portal-plugin", new Object[0]));
         this.getModel().setValue("emaillabel", ResManager.loadKDString("邮箱账号", "PersonInformationPlugin_116", "bos-portal-plugin", new Object[0]));
      }

      this.getModel().setValue(titleKey, title);
      ComboEdit comboEdit = (ComboEdit)this.getControl(verifymodeKey);
      List<ComboItem> items = new ArrayList(10);
      ComboItem phoneitem = new ComboItem();
      phoneitem.setCaption(new LocaleString(ResManager.loadKDString("手机验证", "PersonInformationPlugin_86", "bos-portal-plugin", new Object[0])));
      phoneitem.setValue("1");
      boolean isGlobalDeploy = GlobalDeployUtils.isGlobalDeploy(RequestContext.get().getTenantId());
      phoneitem.setItemVisible(!isGlobalDeploy && StringUtils.isNotEmpty(phone));
      items.add(phoneitem);
      ComboItem emailitem = new ComboItem();
      emailitem.setCaption(new LocaleString(ResManager.loadKDString("邮箱验证", "PersonInformationPlugin_87", "bos-portal-plugin", new Object[0])));
      emailitem.setValue("2");
      emailitem.setItemVisible(StringUtils.isNotEmpty(email));
      items.add(emailitem);
      ComboItem pswitem = new ComboItem();
      pswitem.setCaption(new LocaleString(ResManager.loadKDString("密码验证", "PersonInformationPlugin_88", "bos-portal-plugin", new Object[0])));
      pswitem.setValue("3");
      items.add(pswitem);
      comboEdit.setComboItems(items);
      this.getModel().setValue(verifymodeKey, verifymode);
      String verifyValueKey = tabInfoMap.get("verifyValueKey");
      // Phone and email are filled from the page cache and locked, so codes always go to the value
      // on record; password mode leaves its input empty.
      if (VerifyModeEnum.PHONE.getType().equals(verifymode)) {
         this.getModel().setValue(verifyValueKey, phone);
         this.getView().setEnable(Boolean.FALSE, new String[]{verifyValueKey});
      } else if (VerifyModeEnum.EMAIL.getType().equals(verifymode)) {
         this.getModel().setValue(verifyValueKey, email);
         this.getView().setEnable(Boolean.FALSE, new String[]{verifyValueKey});
      }

   }

   /**
    * Stepwise phone send for step one: the same checks as getOldPhoneCode, but only the countdown
    * and its two labels start.
    */
   private void sendOldPhoneCode() {
      String phone = this.getPageCache().get("phoneCache");
      if (StringUtils.isBlank(phone)) {
         this.getView().showTipNotification(ResManager.loadKDString("手机号为空，不能修改手机号。", "PersonInformationPlugin_39", "bos-portal-plugin", new Object[0]), 2000);
      } else {
         boolean result = this.sendMessage(phone);
         if (result) {
            this.getView().showSuccessNotification(this.getSendSuccessMsg(), 2000);
            this.startCountDown("sendphonecode", "phonecountdownap", "phonelabelap", "phonesecondlabel");
         }

      }
   }

   /**
    * Validates the new phone for step two: it must be present, pass PhoneValidator, differ from
    * the phone on record and not belong to another user. The formatted number is written back into
    * the field, and each failure sets the field tip and returns false.
    */
   private boolean verifyPhoneNew(Object phone) {
      if (StringUtils.isBlank(phone)) {
         this.showFieldTips("verifynewphone", ResManager.loadKDString("请输入新手机号", "PersonInformationPlugin_96", "bos-portal-plugin", new Object[0]), false);
         return false;
      } else {
         String newPhone = phone.toString();
         PhoneValidator phoneValidator = new PhoneValidator(newPhone, false);
         String errorMsg = phoneValidator.getErrorMsg();
         if (StringUtils.isNotEmpty(errorMsg)) {
            this.showFieldTips("verifynewphone", ResManager.loadKDString("请输入正确的手机号格式", "PersonInformationPlugin_90", "bos-portal-plugin", new Object[0]), false);
            return false;
         } else {
            this.getModel().setValue("verifynewphone", phoneValidator.getFormattedPhone());
            this.showFieldTips("verifynewphone", "", true);
            String oldPhone = this.getPageCache().get("phoneCache");
            if (newPhone.equals(oldPhone)) {
               this.showFieldTips("verifynewphone", ResManager.loadKDString("该手机号已绑定当前账号", "PersonInformationPlugin_97", "bos-portal-plugin", new Object[0]), false);
               return false;
            } else {
               String userId = RequestContext.get().getCurrUserId() + "";
               boolean exists = this.existPhone(newPhone, userId);
               if (exists) {
                  this.showFieldTips("verifynewphone", ResManager.loadKDString("该手机号已绑定账号", "PersonInformationPlugin_98", "bos-portal-plugin", new Object[0]), false);
                  return false;
               } else {
                  this.showFieldTips("verifynewphone", "", true);
                  return true;
               }
            }
         }
      }
   }

   /**
    * Sends a code to the new phone only after the number passes verifyPhoneNew and the graphic
    * captcha matches. The number is read again from the model because verifyPhoneNew may have
    * replaced it with the formatted form.
    */
   private void sendNewPhoneCode() {
      Object phone = this.getModel().getValue("verifynewphone");
      boolean result = this.verifyPhoneNew(phone);
      if (!result) {
         return;
      }
      Object verifyCode = this.getModel().getValue(PHONEGRAPHICCODE);
      if (!this.verifyCaptcha(verifyCode, PHONEGRAPHICCODE, PHONEIMAGEAP)) {
         return;
      }
      boolean sent = this.sendMessage(this.getModel().getValue("verifynewphone").toString());
      if (sent) {
         this.getView().showSuccessNotification(this.getSendSuccessMsg(), 2000);
         this.startCountDown("sendnewphonecode", "newphonecountdownap", "newphonelabelap", "newphonesecondlabel");
      }

   }

   /**
    * Step one for phone: on a correct code, nextstep marks the page as verified, and the step-one
    * countdown is ended so its send button shows again.
    */
   private void verifyOldPhoneCode() {
      String phone = this.getPageCache().get("phoneCache");
      Object phoneCode = this.getModel().getValue("verifyphonecode");
      if (this.verifyCodeNew(phone, phoneCode, "verifyphonecode")) {
         this.nextstep();
         CountDown countDown = (CountDown)this.getControl("phonecountdownap");
         countDown.onCountDownEnd();
      }

   }

   /**
    * Stepwise version of verifyCode that reports through field tips. The same three-strike counter
    * applies, but a missing cached code is simply a mismatch and counts as a strike. A mismatch
    * also refreshes the captcha image for the field's channel. A match deletes the counter and the
    * code, so each code works once, and clears the input.
    */
   private boolean verifyCodeNew(String value, Object code, String field) {
      int totalTimes = 0;
      String times = (String)this.cache.get(this.getVerifyTimeKey(value));
      if (times != null) {
         totalTimes = Integer.parseInt(times);
         if (totalTimes >= 3) {
            this.getView().showTipNotification(this.getErrorTimesMsg(), 2000);
            return false;
         }
      }
      String titleValue = this.getPageCache().get("titleValue");
      String codeCache = (String)this.cache.get(titleValue + "-" + value + "codenumber");
      if (StringUtils.isBlank(code)) {
         this.showFieldTips(field, ResManager.loadKDString("请输入验证码", "PersonInformationPlugin_93", "bos-portal-plugin", new Object[0]), false);
         return false;
      } else if (!code.equals(codeCache)) {
         ++totalTimes;
         this.cache.put(this.getVerifyTimeKey(value), totalTimes + "");
         this.showFieldTips(field, ResManager.loadKDString("验证码不正确", "PersonInformationPlugin_94", "bos-portal-plugin", new Object[0]), false);
         this.generatorCaptcha(this.getImageAp(field));
         return false;
      } else {
         this.cache.remove(this.getVerifyTimeKey(value));
         this.cache.remove(titleValue + "-" + value + "codenumber");
         this.showFieldTips(field, "", true);
         this.getModel().setValue(field, "");
         return true;
      }

   }

   /**
    * Phone code fields map to the phone captcha image; every other field maps to the email one.
    */
   private String getImageAp(String field) {
      return !field.equals("verifyphonecode") && !field.equals("verifynewphonecode") ? EMAILIMAGEAP : PHONEIMAGEAP;
   }

   /**
    * Stepwise email send for step one: the same checks as getOldEnailCode, starting only the
    * countdown and its labels.
    */
   private void sendOldEnailCode() {
      String oldemail = this.getPageCache().get("emailCache");
      if (StringUtils.isBlank(oldemail)) {
         this.getView().showTipNotification(ResManager.loadKDString("邮箱为空，不能修改邮箱。", "PersonInformationPlugin_18", "bos-portal-plugin", new Object[0]), 2000);
      } else {
         boolean result = this.sendEmail(oldemail);
         if (result) {
            this.startCountDown("sendemailcode", "emailcountdownap", "emaillabelap", "emailsecondlabel");
         }

      }
   }

   /**
    * Validates the new email for step two: it must be present, well formed, different from
    * emailCache and not used by another user; each failure sets the field tip and returns false.
    */
   private boolean verifyEmailNew(Object email) {
      if (StringUtils.isBlank(email)) {
         this.showFieldTips("verifynewemail", ResManager.loadKDString("请输入新邮箱账号。", "PersonInformationPlugin_100", "bos-portal-plugin", new Object[0]), false);
         return false;
      } else {
         String newemail = email.toString();
         boolean isEmail = StringUtils.isEmail(newemail);
         if (!isEmail) {
            this.showFieldTips("verifynewemail", ResManager.loadKDString("请输入正确的邮箱格式。", "PersonInformationPlugin_101", "bos-portal-plugin", new Object[0]), false);
            return false;
         } else {
            this.showFieldTips("verifynewemail", "", true);
            String oldemail = this.getPageCache().get("emailCache");
            if (newemail.equals(oldemail)) {
               this.showFieldTips("verifynewemail", ResManager.loadKDString("该邮箱已绑定当前账号", "PersonInformationPlugin_102", "bos-portal-plugin", new Object[0]), false);
               return false;
            } else {
               String userId = RequestContext.get().getCurrUserId() + "";
               boolean exists = this.existEmail(newemail, userId);
               if (exists) {
                  this.showFieldTips("verifynewemail", ResManager.loadKDString("该邮箱已绑定账号", "PersonInformationPlugin_103", "bos-portal-plugin", new Object[0]), false);
                  return false;
               } else {
                  this.showFieldTips("verifynewemail", "", true);
                  return true;
               }
            }
         }
      }
   }

   /**
    * Email counterpart of sendNewPhoneCode. The captcha is checked after the address and before
    * sending, and no success notice is shown.
    */
   private void sendNewEnailCode() {
      Object email = this.getModel().getValue("verifynewemail");
      boolean result = this.verifyEmailNew(email);
      if (!result) {
         return;
      }
      String newemail = email.toString();
      Object verifyCode = this.getModel().getValue("emailgraphiccode");
      if (!this.verifyCaptcha(verifyCode, "emailgraphiccode", "emailimageap")) {
         return;
      }
      boolean sent =this.sendEmail(newemail);
      if (sent) {
         this.startCountDown("sendnewemailcode", "newemailcountdownap", "newemaillabelap", "newemailsecondlabel");
      }
   }

   /**
    * Step one for email: on a correct code, nextstep marks the page as verified, and the step-one
    * countdown is ended.
    */
   private void verifyOldEmailCode() {
      String email = this.getPageCache().get("emailCache");
      Object oldemailcode = this.getModel().getValue("verifyemailcode");
      if (this.verifyCodeNew(email, oldemailcode, "verifyemailcode")) {
         this.nextstep();
         CountDown countDown = (CountDown)this.getControl("emailcountdownap");
         countDown.onCountDownEnd();
      }

   }

   /**
    * Step one by password: a correct password in oldpswverify counts as verification and moves to
    * step two.
    */
   private void verifyOldPSW() {
      if (this.verifyPSW("oldpswverify")) {
         this.nextstep();
      }

   }

   /**
    * When the user arrived through step one (unverifyoldpsw set by nextstep), the old password is
    * not asked for again, but the verifyResult flag must be present. Otherwise the old password
    * typed on this tab is checked first. In both cases changePassword() does the rest.
    */
   private void changePSWConfirm() {
      String value = this.getPageCache().get("unverifyoldpsw");
      if (StringUtils.isNotEmpty(value)) {
         String verifyResult = this.getPageCache().get("verifyResult");
         if (!"true".equals(verifyResult)) {
            this.getView().showTipNotification(ResManager.loadKDString("密码输入错误", "PersonInformationPlugin_118", "bos-portal-plugin", new Object[0]), 2000);
            return;
         }
         this.changePassword();
         return;
      }
      if (this.verifyPSW("oldpsw_new")) {
         this.changePassword();
      }
   }

   /**
    * Records step-one success in verifyResult and opens the step-two tab for the current
    * sourceKey. Phone and email get a fresh captcha, which also gives verifyCaptcha a stored
    * creation time to read. Password hides the old-password panels and sets unverifyoldpsw, so
    * changePSWConfirm skips the old-password check.
    */
   private void nextstep() {
      this.getPageCache().put("verifyResult", "true");
      String sourceKey = this.getPageCache().get("sourceKey");
      String title = this.getPageCache().get("title");
      String titleKey = "";
      if ("btn_changephone".equals(sourceKey)) {
         this.showTab("changenewphone");
         titleKey = "newphonetitle";
         this.generatorCaptcha(PHONEIMAGEAP);
      } else if ("btn_changeemail".equals(sourceKey)) {
         this.showTab("changenewemail");
         titleKey = "newemailtitle";
         this.generatorCaptcha(EMAILIMAGEAP);
      } else if ("btn_changepassword".equals(sourceKey)) {
         this.showTab("changepsw");
         this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap37", "flexpanelap38"});
         this.getPageCache().put("unverifyoldpsw", "true");
         titleKey = "newpswtitle";
      }
      this.getModel().setValue(titleKey, title);
   }

   /**
    * Checks the password typed in the given field with the shared lockout counter; returns true
    * only when limitVerifyPswTime returns 0. A blank input, which gets a tip, or an unreadable
    * stored hash returns false.
    */
   private boolean verifyPSW(String field) {
      String password = this.getUserDynamicObjectPassword();
      if (password == null) {
         return false;
      }
      Object pswInput = this.getModel().getValue(field);
      if (StringUtils.isBlank(pswInput)) {
         this.showFieldTips(field, ResManager.loadKDString("请输入密码", "PersonInformationPlugin_117", "bos-portal-plugin", new Object[0]), false);
         return false;
      }
      int limitTime = this.limitVerifyPswTime(RequestContext.get().getCurrUserId() + "", password, pswInput.toString());
      if(limitTime == 0) {
         this.showFieldTips(field, "", true);
         return true;
      }
      if (limitTime > 0 && limitTime < 10) {
         this.showFieldTips(field, ResManager.loadKDString("密码输入错误", "PersonInformationPlugin_118", "bos-portal-plugin", new Object[0]), false);
      } else if (limitTime >= 10) {
         this.showFieldTips(field, ResManager.loadKDString("密码输错超过10次，请30分钟后再试。", "PersonInformationPlugin_119", "bos-portal-plugin", new Object[0]), false);
      }
      return false;
   }

   /**
    * Step two for phone: re-validates the number, requires the verifyResult flag from step one,
    * then checks the new code. On success it updates the phone in the Yzj user service by open id,
    * saves the user, records history, updates phoneCache, clears inputs and the flag, and returns
    * to the info tab.
    */
   private void bindNewPhone() {
      Object phone = this.getModel().getValue("verifynewphone");
      boolean result = this.verifyPhoneNew(phone);
      if (!result) {
         return;
      }
      String newPhone = phone.toString();
      long userId = RequestContext.get().getCurrUserId();
      Object phoneCode = this.getModel().getValue("verifynewphonecode");
      String verifyResult = this.getPageCache().get("verifyResult");
      // Without the flag the user never passed step one on this page, so the change is refused
      // even with a valid code.
      if (!"true".equals(verifyResult)) {
         this.getView().showTipNotification(ResManager.loadKDString("验证码不正确", "PersonInformationPlugin_94", "bos-portal-plugin", new Object[0]), 2000);
         return;
      }
      // The code is checked after the flag, so a refused request does not use up one of the three
      // tries.
      boolean checkResult = this.verifyCodeNew(newPhone, phoneCode, "verifynewphonecode");
      if (!checkResult) {
         return;
      }
      DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
      IYzjUserService service = YzjServiceFactory.getUserService();
      List<Map<String, String>> lstUsers = new ArrayList();
      Map<String, String> mp = new HashMap();
      mp.put("openId",user.getString("useropenid"));
      mp.put("phone", newPhone);
      lstUsers.add(mp);
      service.updatePhone(lstUsers);
      user.set("phone", newPhone);
      LicenseServiceHelper.addUser2LicGroupDif(userId);
      SaveServiceHelper.save(user.getDataEntityType(), new Object[]{user});
      List<Long> userIds = new ArrayList();
      userIds.add(userId);
      UserHistoryUtils.saveUserHistory(userIds);
      this.getPageCache().put("phoneCache", newPhone);
      this.getModel().setValue("phone", newPhone);
      this.getModel().setValue("verifynewphone", "");
      this.getModel().setValue("phonecode", "");
      this.getModel().setValue("oldphonecode", "");
      this.cache.remove(newPhone);
      this.cache.remove(newPhone + "codenumber");
      this.getPageCache().remove("verifyResult");
      this.showFieldTips("verifynewphone", "", true);
      this.getView().showSuccessNotification(this.getSuccessMsg(), 3000);
      this.returnPersonInfoTab();
      // Ends the step-two countdown, so the send button is ready if the flow starts again.
      CountDown countDown = (CountDown)this.getControl("newphonecountdownap");
      countDown.onCountDownEnd();
   }

   /**
    * Email counterpart of bindNewPhone: re-validates the address, requires the step-one flag,
    * checks the code, updates the Yzj user service and the user record, records history and
    * updates emailCache.
    */
   private void bindNewEmail() {
      Object email = this.getModel().getValue("verifynewemail");
      boolean result = this.verifyEmailNew(email);
      if (!result) {
         return;
      }
      String newemail = email.toString();
      long userId = RequestContext.get().getCurrUserId();
      Object emailcode = this.getModel().getValue("verifynewemailcode");
      String verifyResult = this.getPageCache().get("verifyResult");
      if (!"true".equals(verifyResult)) {
         this.getView().showTipNotification(ResManager.loadKDString("验证码不正确", "PersonInformationPlugin_94", "bos-portal-plugin", new Object[0]), 2000);
         return;
      }
      boolean checkResult = this.verifyCodeNew(newemail, emailcode, "verifynewemailcode");
      if (!checkResult) {
         return;
      }
      DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
      IYzjUserService service = YzjServiceFactory.getUserService();
      List<YzjUserModel> list = new ArrayList();
      YzjUserModel yzjUserModel = new YzjUserModel();
      yzjUserModel.setEmail(newemail);
      yzjUserModel.setOpenId(user.getString("useropenid"));
      list.add(yzjUserModel);
      service.update(list);
      user.set("email", newemail);
      LicenseServiceHelper.addUser2LicGroupDif(userId);
      SaveServiceHelper.save(user.getDataEntityType(), new Object[]{user});
      List<Long> userIds = new ArrayList();
      userIds.add(userId);
      UserHistoryUtils.saveUserHistory(userIds);
      this.getPageCache().put("emailCache", newemail);
      this.getModel().setValue("verifynewemail", "");
      this.getModel().setValue("email", newemail);
      this.showFieldTips("verifynewemail", "", true);
      this.cache.remove(newemail);
      this.cache.remove(newemail + "codenumber");
      this.getPageCache().remove("verifyResult");
      this.getView().showSuccessNotification(this.getSuccessMsg(), 3000);
      this.returnPersonInfoTab();
      CountDown countDown = (CountDown)this.getControl("newemailcountdownap");
      countDown.onCountDownEnd();
   }

   /**
    * Step-two password change. It rejects a blank new or repeat value, a new password matching the
    * stored hash in unsalted or salted form, the tenant default, a repeat mismatch, whitespace,
    * characters above U+00FF, and passwords containing the username, phone or email, then applies
    * the strategy. Saving goes through changePsw, which needs only the new password, since on the
    * verified path no old password was typed.
    */
   private void changePassword() {
      long userId = RequestContext.get().getCurrUserId();
      DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
      String dbPsw = user.getString("password");
      String newpsw = this.getModel().getValue("newpsw_new").toString();
      if (StringUtils.isBlank(newpsw)) {
         this.showFieldTips("newpsw_new", ResManager.loadKDString("新密码为空", "PersonInformationPlugin_104", "bos-portal-plugin", new Object[0]), false);
         this.showFieldTips("newpswrepeat_new", "", true);
         return;
      }
      Object newpswrepead = this.getModel().getValue("newpswrepeat_new");
      if (StringUtils.isBlank(newpswrepead)) {
         this.showFieldTips("newpswrepeat_new", ResManager.loadKDString("重复密码为空", "PersonInformationPlugin_105", "bos-portal-plugin", new Object[0]), false);
         this.showFieldTips("newpsw_new", "", true);
         return;
      }
      String newpswStr = EncryptUtils.encryptPSW(newpsw);
      if (StringUtils.equals(newpswStr, dbPsw) || PasswordEncryptUtil.checkPasswordWithSalt(LoginUtils.getCorrectUserIDSalt(String.valueOf(userId)), newpsw, dbPsw)) {
         this.showFieldTips("newpsw_new", ResManager.loadKDString("新密码不能与旧密码相同。", "PersonInformationPlugin_73", "bos-portal-plugin", new Object[0]), false);
         this.showFieldTips("newpswrepeat_new", "", true);
         return;
      }
      if (StringUtils.equals(newpsw, PswStrategyUtils.getUserDefaultPsw(RequestContext.get().getTenantId()))) {
         this.showFieldTips("newpsw_new", ResManager.loadKDString("新密码不能为初始密码。", "PersonInformationPlugin_12", "bos-portal-plugin", new Object[0]), false);
         this.showFieldTips("newpswrepeat_new", "", true);
         return;
      }
      if (!StringUtils.equals(newpsw, newpswrepead.toString())) {
         this.showFieldTips("newpswrepeat_new", ResManager.loadKDString("重复密码输入错误", "PersonInformationPlugin_106", "bos-portal-plugin", new Object[0]), false);
         this.showFieldTips("newpsw_new", "", true);
         return;
      }
      String pattern = "\\s{1,}";
      String[] split = newpsw.split(pattern);
      if (split.length <= 1 && newpsw.equals(newpsw.trim())) {
         if (StringUtils.isNotBlank(newpsw) && StringUtils.isNotBlank(newpswrepead) && !this.isContainChineseChar(newpsw)) {
            String userName = user.getString("username");
            if (StringUtils.isNotBlank(newpsw) && StringUtils.isNotBlank(userName) && newpsw.contains(userName)) {
               this.getView().showTipNotification(ResManager.loadKDString("密码不能包含用户名。", "PersonInformationPlugin_40", "bos-portal-plugin", new Object[0]));
               return;
            }
            String phone = user.getString("phone");
            if (StringUtils.isNotBlank(newpsw) && StringUtils.isNotBlank(phone) && newpsw.contains(phone)) {
               this.getView().showTipNotification(ResManager.loadKDString("密码不能包含手机号。", "PersonInformationPlugin_41", "bos-portal-plugin", new Object[0]));
               return;
            }
            String email = user.getString("email");
            if (StringUtils.isNotBlank(newpsw) && StringUtils.isNotBlank(email) && newpsw.contains(email)) {
               this.getView().showTipNotification(ResManager.loadKDString("密码不能包含邮箱。", "PersonInformationPlugin_42", "bos-portal-plugin", new Object[0]));
               return;
            }
            Map<String, Object> verifyPwdResult = this.verifyPwdByStrategy(newpsw);
            if (verifyPwdResult != null && !(Boolean)verifyPwdResult.get("success")) {
               this.getView().showTipNotification(verifyPwdResult.get("msg").toString());
               return;
            }
            Map<String, Object> changePswMap = this.changePsw(userId, newpsw);
            if (changePswMap.get("success") instanceof Boolean && !(Boolean)changePswMap.get("success")) {
               this.getView().showTipNotification(changePswMap.get("msg").toString(), 2000);
            } else {
               this.getModel().setValue("oldpsw_new", "");
               this.getModel().setValue("newpsw_new", "");
               this.getModel().setValue("newpswrepeat_new", "");
               this.showFieldTips("oldpsw_new", "", true);
               this.returnPersonInfoTab();
               this.removePasswordCache(userName, phone, email);
               this.getPageCache().remove("verifyResult");
               this.getPageCache().remove("unverifyoldpsw");
               // Shows the mode combo and old-password field again for the next run of the flow.
               this.getView().setVisible(Boolean.TRUE, new String[]{"pswverifymode_new", "oldpsw_new"});
               this.getView().showSuccessNotification(this.getSuccessMsg(), 3000);
               PortalLogUtils.addLog("bos_user", "83bfebc8000037ac", "modifyPassword", new MultiLangEnumBridge("修改密码", "PersonInformationPlugin_43", "bos-portal-plugin"), new MultiLangEnumBridge("修改密码成功", "PersonInformationPlugin_44", "bos-portal-plugin"));
            }

         } else {
            this.showFieldTips("newpsw_new", this.getVerifyMsg(), false);
            this.showFieldTips("newpswrepeat_new", "", true);
         }
      } else {
         this.showFieldTips("newpsw_new", this.getVerifyMsg(), false);
         this.showFieldTips("newpswrepeat_new", "", true);
      }
   }

   /**
    * Writes the salted hash of the new password, appends it to the comma-separated history
    * pswhisstr, sets psweffectivedate to now and saves. The history keeps at most ten hashes: with
    * ten stored, the first is dropped before appending, so a,b,...,j becomes b,...,j,new. A blank
    * or single-space history starts over with just the new hash. Returns the success and msg map
    * the callers read.
    */
   private Map<String, Object> changePsw(long userId, String newPassword) {
      Map<String, Object> map = new HashMap(0);
      DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
      if (user == null) {
         map.put("success", Boolean.FALSE);
         map.put("msg", ResManager.loadKDString("未找到用户", "UserServiceHelper_2", "bos-servicehelper", new Object[0]));
         return map;
      } else {
         String newPswStr = PasswordEncryptUtil.getEncryptePasswordWithSalt(newPassword, LoginUtils.getCorrectUserIDSalt(String.valueOf(userId)));
         user.set("password", newPswStr);
         String pswHisStr = user.get("pswhisstr").toString();

         String[] pswHisStrs = pswHisStr.split(",");
         if (!StringUtils.isBlank(user.getString("pswhisstr")) && !" ".equals(user.getString("pswhisstr"))) {
            if (pswHisStrs.length < 10) {
               user.set("pswhisstr", pswHisStr + "," + newPswStr);
            } else {
               // Blanking the first entry and joining leaves a leading comma, which substring(1)
               // removes: [a,b,c] gives ",b,c" and then "b,c".
               pswHisStrs[0] = "";
               pswHisStr = String.join(",", pswHisStrs).substring(1);
               user.set("pswhisstr", pswHisStr + "," + newPswStr);
            }
         } else {
            user.set("pswhisstr", newPswStr);
         }

         user.set("psweffectivedate", new Date());
         BusinessDataServiceHelper.save(user.getDataEntityType(), new Object[]{user});
         map.put("success", Boolean.TRUE);
         map.put("msg", ResManager.loadKDString("修改密码成功", "UserServiceHelper_4", "bos-servicehelper", new Object[0]));
         return map;
      }
   }

   /**
    * Returns to the info tab and resets every step flow, so a later start begins with empty inputs
    * and no verified flag.
    */
   private void returnPersonInfoTab() {
      this.showTab("tabpersoninfo");
      this.clearInputData();
   }

   /**
    * Empties every step field and its tip, shows the old-password panels again, drops the
    * first-step verification flags, and ends both first-step countdowns.
    */
   private void clearInputData() {
      fieldKeys.forEach(field -> {
               this.getModel().setValue(field, "");
               this.showFieldTips(field, "", true);
            });
      this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap37", "flexpanelap38"});
      this.getPageCache().remove("verifyResult");
      this.getPageCache().remove("unverifyoldpsw");
      // Ends both step-one countdowns, so a new flow starts with their send buttons showing.
      CountDown phoneCountDown = (CountDown)this.getControl("phonecountdownap");
      phoneCountDown.onCountDownEnd();
      CountDown emailCountDown = (CountDown)this.getControl("emailcountdownap");
      emailCountDown.onCountDownEnd();
   }

   /**
    * Creates a new captcha, shows its image in the given control, and keeps its code and creation
    * time in the page cache. Only one captcha is stored at a time, so the phone and email images
    * share it. An empty result or an IOException leaves the previous captcha in place.
    */
   private void generatorCaptcha(String key) {
      try {
         Map<String, Object> map = CaptchaGeneratorUtils.generatorCaptcha();
         if (!ObjectUtils.isEmpty(map)) {
            Image image = (Image)this.getControl(key);
            image.setUrl(map.get("content").toString());
            this.getPageCache().put("captcha", map.get("verifycode").toString());
            this.getPageCache().put("captcha_time", System.currentTimeMillis() + "");
         }
      } catch (IOException e) {
         logger.info("验证码生成失败。", e);
      }

   }

   /**
    * True when the value has at least one character above U+00FF. For example, é (U+00E9) passes,
    * while ā or any CJK character is caught.
    */
   private boolean isContainChineseChar(String value) {
      String pattern = "[^\\x00-\\xff]{1,}";
      Pattern p = Pattern.compile(pattern);
      Matcher m = p.matcher(value);
      return m.find();
   }

   /**
    * Accepts the captcha case-insensitively while it is at most 60 seconds old. Expired and
    * correctly answered captchas are replaced at once, so each image serves one send. A wrong
    * answer keeps the image unless no code is stored. For example, an answer typed 61 seconds
    * after generation is rejected as expired even when correct.
    */
   private boolean verifyCaptcha(Object verifyCode, String field, String imageAp) {
      if (StringUtils.isBlank(verifyCode)) {
         this.showFieldTips(field, ResManager.loadKDString("请输入图形验证码", "PersonInformationPlugin_91", "bos-portal-plugin", new Object[0]), false);
         return false;
      }
      String verifyCodeCache = this.getPageCache().get("captcha");
      String verifyCodeTime = this.getPageCache().get("captcha_time");
      if (System.currentTimeMillis() - Long.parseLong(verifyCodeTime) > 60000) {
         this.showFieldTips(field, ResManager.loadKDString("图形验证码失效", "PersonInformationPlugin_107", "bos-portal-plugin", new Object[0]), false);
         this.generatorCaptcha(imageAp);
         return false;
      }
      if (!StringUtils.isEmpty(verifyCodeCache) && verifyCodeCache.equalsIgnoreCase(verifyCode.toString())) {
         this.showFieldTips(field, "", true);
         this.generatorCaptcha(imageAp);
         return true;
      } else {
         this.showFieldTips(field, ResManager.loadKDString("图形验证码不正确", "PersonInformationPlugin_92", "bos-portal-plugin", new Object[0]), false);
         if (StringUtils.isEmpty(verifyCodeCache)) {
            this.generatorCaptcha(imageAp);
         }
         return false;
      }
   }

   /**
    * Adds one grid row per signed privacy record: id, version, sign time, flag, a label for flags
    * 1 and 0, and the policy id read by the revoke action and initEntryGrid. Rows are set between
    * beginInit and endInit, the grid goes to page 1, and the changed flag is cleared so the filled
    * rows do not count as edits. An empty array leaves the grid untouched.
    */
   private void fillPrivacy(DynamicObject[] data) {
      IDataModel model = this.getModel();
      if (data.length == 0){
         return;
      }
      for (DynamicObject object : data) {
         int newEntryRow = model.createNewEntryRow("privacy_entryentity");
         getModel().beginInit();
         model.setValue("privacyid",object.get("id"),newEntryRow);
         // The version is read only when the record links a policy.
         if (!ObjectUtils.isEmpty(object.get("privacypolicyid"))){
               model.setValue("privacy_version",object.get("privacypolicyid.version"),newEntryRow);
            }
            model.setValue("privacysign_optime",object.get("optime"),newEntryRow);
            model.setValue("privacy_opflag",object.get("opflag"),newEntryRow);
         if ("1".equals(object.get("opflag"))) {
            model.setValue("privacy_opflag_name",ResManager.loadKDString("同意签署","PersonInformationPlugin_120","bos-portal-plugin", new Object[0]),newEntryRow);
         }else if ("0".equals(object.get("opflag"))){

            model.setValue("privacy_opflag_name",ResManager.loadKDString("撤销签署","PersonInformationPlugin_121","bos-portal-plugin", new Object[0]),newEntryRow);
         }
         model.setValue("id_privacy",object.get("privacypolicyid.id"),newEntryRow);
         getModel().endInit();
      }
      EntryGrid entryGrid = (EntryGrid) this.getControl("privacy_entryentity");
      entryGrid.getEntryState().setCurrentPageIndex(1);
      this.getView().updateView("privacy_entryentity");
      getModel().setDataChanged(false);
   }

   /**
    * Same filling as fillPrivacy for the user-agreement grid, writing the policy_-prefixed fields.
    */
   private void fillPrivacyPolicy(DynamicObject[] data){
      IDataModel model = this.getModel();
      if (data.length == 0){
         return;
      }
      for (DynamicObject object : data) {
         int newEntryRow = model.createNewEntryRow("entryentity");
         getModel().beginInit();
         model.setValue("policyid",object.get("id"),newEntryRow);
         if (!ObjectUtils.isEmpty(object.get("privacypolicyid"))){
            model.setValue("policy_version",object.get("privacypolicyid.version"),newEntryRow);
         }
         model.setValue("policysign_optime",object.get("optime"),newEntryRow);
         model.setValue("policy_opflag",object.get("opflag"),newEntryRow);
         if ("1".equals(object.get("opflag"))) {
            model.setValue("policy_opflag_name",ResManager.loadKDString("同意签署","PersonInformationPlugin_120","bos-portal-plugin", new Object[0]),newEntryRow);
         }else if ("0".equals(object.get("opflag"))){
            model.setValue("policy_opflag_name",ResManager.loadKDString("撤销签署","PersonInformationPlugin_121","bos-portal-plugin", new Object[0]),newEntryRow);
         }
         model.setValue("id_policy",object.get("privacypolicyid.id"),newEntryRow);
         getModel().endInit();
      }
      EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
      entryGrid.getEntryState().setCurrentPageIndex(1);
      this.getView().updateView("entryentity");
      getModel().setDataChanged(false);
   }

   /**
    * Handles the grid row operations: the two revoke operations ask for confirmation with the
    * row's record id, and the two view operations open the agreement page in the browser.
    */
   public void beforeDoOperation(BeforeDoOperationEventArgs args) {
      super.beforeDoOperation(args);
      FormOperate formOperate = (FormOperate) args.getSource();
      if (args.getSource() instanceof FormOperate) {
         String operateKey = formOperate.getOperateKey();
         if ("backoutpolicy".equalsIgnoreCase(operateKey)){
            String msg = ResManager.loadKDString("撤销对“用户使用协议”的同意后，将无法使用系统并自动退出，确认要撤销吗？","PersonInformationPlugin_111","bos-portal-plugin", new Object[0]);
            doOperation("entryentity", "policyid", msg);

         }else if ("backout".equalsIgnoreCase(operateKey)){
            String msg = ResManager.loadKDString("撤销“隐私政策”的同意后，将无法使用系统并自动退出，确认要撤销吗？","PersonInformationPlugin_112","bos-portal-plugin", new Object[0]);

            doOperation("privacy_entryentity", "privacyid", msg);
         }else if ("viewpolicy".equalsIgnoreCase(operateKey)){
            String url = "https://cloud.vendor.example/passport/#/policy-agree/client-kd";
            openUrl(url,"entryentity");
         }else if ("viewprivacy".equalsIgnoreCase(operateKey)){
            String url = "https://cloud.vendor.example/passport/#/policy-agree/privacy-policy";
            openUrl(url,"privacy_entryentity");
         }
      }
   }

   /**
    * Sends an openUrl client action for the current row. For privacy rows whose policy id is not
    * in the current policy list, an alternate address is opened instead.
    */
   private void openUrl(String url,String entryentity) {
      IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
      int row = getModel().getEntryCurrentRowIndex(entryentity);
      DynamicObject dynamicObject = getModel().getEntryRowEntity(entryentity, row);
      if ("privacy_entryentity".equals(entryentity)) {
         IPrivacyPolicyService privacyPolicyService = new PrivacyPolicyServiceImpl();
         List<Long> privacyList = privacyPolicyService.getPrivacyPolicyList();
         Object privacyPolicyid = dynamicObject.get("id_privacy");
         if (!ObjectUtils.isEmpty(privacyPolicyid) && !privacyList.contains(Long.parseLong(privacyPolicyid.toString()))){
            url = "https://cloud.vendor.example/passport/#/policy-agree/privacy-policy-old-20210722";
         }
      }
      StringBuilder openUrl = new StringBuilder(url);
      proxy.addAction("openUrl",openUrl);
   }

   /**
    * Opens a Yes/No confirmation for the current row, passing the row's record id as the custom
    * value that confirmCallBack hands to backOut.
    */
   private void doOperation(String entryentity, String id, String msg) {
      int row = getModel().getEntryCurrentRowIndex(entryentity);
      DynamicObject dynamicObject = getModel().getEntryRowEntity(entryentity, row);
      Object policyid = dynamicObject.get(id);
      this.getView().showConfirm(
            msg,
            null, MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("backout_comfirm",this),null,policyid.toString());
   }

   /**
    * Hooks row packaging for one agreement grid. In its operation column the revoke items are
    * hidden for rows whose flag is 0 or whose policy id is not in the given list, which includes
    * rows with no policy id at all.
    */
   private void initEntryGrid(String entryentity,String operationcolumn,String opFlag,List<Long> privacyList,String column) {
      EntryGrid entryGrid = (EntryGrid) this.getControl(entryentity);
      entryGrid.addPackageDataListener(pkEvent -> {
         Object status = pkEvent.getRowData().get(opFlag);
         Object privacyPolicyId = pkEvent.getRowData().get(column);
         Long id = null;
         if (!ObjectUtils.isEmpty(privacyPolicyId)) {
            id = Long.parseLong(privacyPolicyId.toString());
         }
            if (pkEvent.getSource() instanceof OperationColumn &&
                operationcolumn.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
               List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                  for (OperationColItem operationColItem : operationColItems) {
                     //撤销协议
                     if ("backoutpolicy".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        if ("0".equals(status)){
                           operationColItem.setVisible(false);
                        }
                        if (!privacyList.contains(id)){
                           operationColItem.setVisible(false);
                        }
                     }
                  //撤销隐私
                  if ("backout".equalsIgnoreCase(operationColItem.getOperationKey())) {
                     if ("0".equals(status)){
                        operationColItem.setVisible(false);
                     }
                     if (!privacyList.contains(id)){
                        operationColItem.setVisible(false);
                     }
                  }
                  }

            }
      });

      super.initialize();
   }

   /**
    * Registered on entryentity in registerListener; the body is empty, so cell clicks do nothing.
    */
   @Override
   public void cellClick(CellClickEvent evt) {
   }

   @Override
   public void cellDoubleClick(CellClickEvent cellClickEvent) {

   }

   /**
    * Rebuilds the third-party tab when the binding form opened by showBindAccountProgress closes,
    * so a new binding shows right away.
    */
   @Override
   public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
      super.closedCallBack(closedCallBackEvent);
      if (StringUtils.equals("bos_account_binding", closedCallBackEvent.getActionId())) {
         this.initThirdTab();
      }
   }
}
