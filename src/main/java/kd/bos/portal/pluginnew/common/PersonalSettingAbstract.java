/*
 * Runs the personal center panel, which a subclass tailors to one of two portal layouts chosen by
 * isNewPortal. On create and bind it fills in the user's name, avatar, main department, daily
 * proverb, account, themes, organization and business partner; the old layout also shows the
 * business role and loads tasks and unread messages in two steps through asynchronous client
 * callbacks. Clicks open switch dialogs whose CloseCallBack action id is the clicked control key,
 * and closedCallBack applies the map each dialog returns. The page cache carries the main
 * organization, the current organization and the theme panel flag from initialisation to later
 * forms. Changing the language takes three calls in order: a custom event, a confirm box whose
 * callback id is the language number, then a session update and page reload.
 */
package kd.bos.portal.pluginnew.common;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.Language;
import kd.bos.login.user.LanguageService;
import kd.bos.login.utils.ModeTypeUtils;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.portal.service.PersonalSettingService;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.util.ImageUtil;
import kd.bos.portal.util.NewPortalUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalUserUtils;
import kd.bos.portal.util.TaskAndMsgUtil;
import kd.bos.portal.util.YZJSpecialEditionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.session.SessionManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply isNewPortal, userCenterDisplay, switchTheme and initTheme. The class listens
 * for row clicks on the notification and message card entries.
 */
public abstract class PersonalSettingAbstract extends AbstractFormPlugin implements RowClickEventListener {
	
	public static final String BIZROLE = "bizrole";
	
	public static final String PERM_BUSIROLE = "perm_busirole";
	
	/**
	 * Resource key for the caption of the business role switch list.
	 */
	public static final String PERSONAL_SETTING_PLUGIN_6 = "PersonalSettingPlugin_6";
	
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	
    /**
     * Page cache key for the theme switch panel flag, stored as "1" when shown and "0" when
     * hidden.
     */
    public static final String SWITCHTHEMEPANEL_SHOW = "switchthemepanelShow";
	
    public static final String ENABLE = "enable";
    
    public static final String DESCRIPTION = "description";
    
    public static final String GROUP_NUMBER = "group.number";
    
    public static final String NUMBER = "number";
    
    public static final String NUMBER_AND_KEYMAP = "numberAndKeymap";
    
    public static final String COLOR = "color";
    
    public static final String HEADPANEL = "headpanel";
    
    public static final String ISDEFAULT = "isdefault";
    
    public static final String CONTENT = "content";
    
    /**
     * Read on almost every path: it picks which controls get listeners, what runs at
     * initialisation and whether client callbacks are handled.
     */
    public abstract boolean isNewPortal();
    
    private static Log logger = LogFactory.getLog(PersonalSettingAbstract.class);
    
    /**
     * Reads and stores the per-user appearance mode used by initAppearanceMode and
     * switchAppearanceMode.
     */
    protected PersonalSettingService personalSettingService  = new PersonalSettingService();
    
	private static final String BILL_PERSONAL_INFO_ID = "bos_portal_personalinfo";

	/**
	 * Client command sent with BILL_PERSONAL_INFO_ID when the blank panel is clicked.
	 */
	private static final String CLIENT_COMMAND_BILL_CLOSE = "closeSlideBill";
	// 设置
	private static final String BTN_SETTING = "btn_setting";
	// 关于
	private static final String BTN_ABOUT = "btn_about";
	// 退出登录
	private static final String BTN_LOGINOUT = "btn_loginout";
	// 新门户
	private static final String BTN_NEWPORTAL = "btn_newportal";
	// 切换租户
	private static final String SVG_SWITCH_TENANT = "svg_switchtenant";
	// 切换组织
	private static final String SVG_SWITCH_ORG = "svg_switchorg";
	// 切换商务伙伴
	private static final String SVG_SWITCH_BUSPARTNER = "svg_switchbuspartner";
	// 切换业务角色
	private static final String SVG_SWITCH_BIZROLE = "svg_switchbizrole";
	
	/**
	 * Registered only for the old layout; its close callback case in closedCallBack does nothing.
	 */
	public static final String SVG_SWITCH_THEME = "svg_switchtheme";
	// 通知面板实体标识
	private static final String NOTIFY_ENTITY = "notifyentity";
	// 通知 查看更多
	private static final String LABEL_NOTIFYMORE = "notifymore";
	// 通知 标题
	private static final String LABEL_NOTIFY_TITLE = "notifytitlelabel1";
	// 通知面板
	private static final String NOTIFY_PANEL = "notifypanel";

	private static final String BLANK_PANEL = "blankpanel";
	// 任务中心
	private static final String WF_TASKCENTERHOME = "wf_msg_center";

	private static final String ENTITY_ID_PROVERBS = "bos_proverbs";
	// 消息面板实体标识
	private static final String MSG_ENTITY = "msgentity";
	// 消息 查看更多
	private static final String LABEL_MSGMORE = "msgmore";
	// 消息 标题
	private static final String LABEL_MSG_TITLE = "msgtitlelabel1";
	// 无消息面板
	private static final String NOMSG_PANEL = "nomsgpanel";

	/**
	 * Upper limit on the number of pending tasks and unread messages requested for the two lists.
	 */
	private static final int DEFAULT_COUNT = 5;

	/**
	 * Marker that replaceHtmlLabel cuts notification and message text at.
	 */
	private static final String HTML_NEWLINE_LABEL = "<br/>";

	/**
	 * Suffix appended after text cut at HTML_NEWLINE_LABEL.
	 */
	private static final String HTML_MORE_LABEL = "...";

	private static final String ICON_USER_CENTER = "icon_usercenter";
	
	private static final String SERVICE_PANEL = "servicepanel";
	
	// 主题切换面板
	public static final String KEY_THEME_FRONT = "theme_";
	
	/**
	 * Evaluates to "theme_panel".
	 */
	public static final String KEY_THEME_PANEL = KEY_THEME_FRONT + "panel";
	
	/**
	 * Animated image set on both loading panels while the lists wait for their client callback.
	 */
	private static final String LOADING_IMAGE_URL = "/images/pc/other/jcfwb_loading_100_100.gif";
	// 提醒加载面板
	private static final String KEY_MARK_LOADING_PANEL = "markloadingpanel";
	// 消息加载面板
	private static final String KEY_MSG_LOADING_PANEL = "msgloadingpanel";

	private static final String KEY_MARK_IMAGE = "markloading";

	private static final String KEY_MSG_IMAGE = "msgloading";
	
	private static final String BTN_LANG = "btn_lang";
	
	private static final String BTN_OLDPORTAL = "btn_oldportal";

	// 用户中心
	public static final String BTN_USERCENTER = "btn_usercenter";

	/**
	 * Returns an empty array by default, so setSwitchPortalBtnVisible shows nothing unless a
	 * subclass names its buttons.
	 */
	public String[] getSwitchPortalBtn(){
		return new String[0];
	}
	
	/**
	 * The portal switch buttons are made visible only when isInitailVersion(6) returns false;
	 * otherwise their visibility is left as the layout defines it.
	 */
	public void setSwitchPortalBtnVisible(){
		boolean isNewTenant = InitailVersionServiceHelper.isInitailVersion(6);
		if (!isNewTenant) {
			getView().setVisible(true,getSwitchPortalBtn());
		}
	}

	public abstract void userCenterDisplay();

	public abstract void switchTheme(String args);
	
	/**
	 * Runs once when the form data is created: old layout resets the theme panel flag and may hide
	 * the business role area, new layout sets the tooltips.
	 */
	@Override
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		setSwitchPortalBtnVisible();
		userCenterDisplay();
		if(isNewPortal()){
			setToolTips();
		}else{
			getPageCache().put(SWITCHTHEMEPANEL_SHOW, "0");
			bizRoleDisplay();
		}
	}

	/**
	 * Loads user data only when there is no main view; when there is one, the afterShowSlideBill
	 * custom event in customEvent runs the same loading.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (getView().getMainView() == null) {
			initUserInfo();
			if(isNewPortal()){
				getView().updateView("flexpanelap");
			}else{
				this.initBizRole();
				this.showAllMsg();
				getView().updateView("flexpanelap1");
			}
		}
	}
	
	/**
	 * Second step of the asynchronous list load: sendAction asks the client to call back with
	 * these names, and only then is the data fetched. The new layout registers no such callbacks,
	 * so it returns at once.
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		if(isNewPortal()){
			return;
		}
		if (e == null || StringUtils.isBlank(e.getName())) {
			return;
		}
		
		if("showNotification".equals(e.getName())) {
			showNotification();
		}
		if("showMessage".equals(e.getName()))
		{
			showMessage();
		}
	}

	/**
	 * Each helper skips keys that are absent from the current layout. The setting and logout keys
	 * are cast to Vector in the new layout and to Button in the old one, so the control type in
	 * each layout must match that cast.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void registerListener(EventObject e) {
		addVectorClickListener(SVG_SWITCH_ORG);
		addVectorClickListener(SVG_SWITCH_BUSPARTNER);
		addButtonClickListener(BTN_ABOUT);
		if(isNewPortal()){
			addVectorClickListener(BTN_LANG);
			addButtonClickListener(BTN_USERCENTER);
			addButtonClickListener(BTN_OLDPORTAL);
			addVectorClickListener(BTN_SETTING);
			addVectorClickListener(BTN_LOGINOUT);
		}else{
			addButtonClickListener(BTN_SETTING);
			addButtonClickListener(BTN_LOGINOUT);
			addButtonClickListener(BTN_NEWPORTAL);
			addVectorClickListener(SVG_SWITCH_TENANT);
			addVectorClickListener(SVG_SWITCH_BIZROLE);
			addVectorClickListener(SVG_SWITCH_THEME);
			// Clicking the service panel shows the same "cannot log in to user center" box as
			// BTN_USERCENTER.
			Container servicePanel = getControl(SERVICE_PANEL);
	        if (servicePanel != null) {
	            servicePanel.addClickListener(this);
	        }
			addContainerClickListener();
			//初始化分面板
			Label notifymore = this.getControl(LABEL_NOTIFYMORE);
			if (notifymore != null) {
				notifymore.addClickListener(this);
			}

			Label notifytitle = this.getControl(LABEL_NOTIFY_TITLE);
			if (notifytitle != null) {
				notifytitle.addClickListener(this);
			}
			 // 设置EntryGrid上点击事件
			EntryGrid entryentity = this.getControl(NOTIFY_ENTITY);
			if (entryentity != null) {
				entryentity.addRowClickListener(this);
			}

			Label msgmore = this.getControl(LABEL_MSGMORE);
			if (msgmore != null) {
				msgmore.addClickListener(this);
			}

			Label msgtitle = this.getControl(LABEL_MSG_TITLE);
			if (msgtitle != null) {
				msgtitle.addClickListener(this);
			}

			EntryGrid msgentity = this.getControl(MSG_ENTITY);
			if (msgentity != null) {
				msgentity.addRowClickListener(this);
			}
		}
	}


	/**
	 * Makes the notification panel and the blank panel clickable; click sends the blank panel to
	 * the slide bill close command.
	 */
	private void addContainerClickListener() {
		Container notifyPanel = this.getControl(NOTIFY_PANEL);
		if (notifyPanel != null) {
			notifyPanel.addClickListener(this);
		}
		Container blankPanel = this.getControl(BLANK_PANEL);
        if (null != blankPanel) {
        	blankPanel.addClickListener(this);
        }
	}
	

	/**
	 * Casts without checking the type, so a key that names a control of another type throws
	 * ClassCastException.
	 */
	private void addButtonClickListener(String key) {
		Button button = (Button) this.getControl(key);
		if (button != null) {
			button.addClickListener(this);
		}
	}

	private void addVectorClickListener(String key) {
		Vector vector = (Vector) this.getControl(key);
		if (vector != null) {
			vector.addClickListener(this);
		}
	}
	

	/**
	 * Dispatches custom events from the client by key; the three custom controls pass their JSON
	 * payload as the event arguments.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		if ("afterShowSlideBill".equals(e.getKey())) {
			this.initUserInfo();
			if(!isNewPortal()){
				// The loading mask lasts at most 3000 ms and is hidden once the synchronous steps
				// finish; the task and message lists then fill in later through clientCallBack.
				this.getView().showLoading(null, 3000);
				this.initBizRole();
				Image imageUserCenter = this.getControl(ICON_USER_CENTER);
				if (imageUserCenter != null) {
					imageUserCenter.setUrl("/icons/pc/other/grzx_yhzx_24_24.png");
				}
				this.showAllMsg();
				this.getView().hideLoading();
			}
		}else if("langcustomcontrol".equals(e.getKey())){
			switchLang(e.getEventArgs());
		}else if("themecustomcontrol".equals(e.getKey())){
			this.switchTheme(e.getEventArgs());
		}else if("modecustomcontrol".equals(e.getKey())){
			this.switchAppearanceMode(e.getEventArgs());
		}
	}



	@SuppressWarnings("unchecked")
	private void switchLang(String args) {
		if(StringUtils.isBlank(args)){
			return;
		}
		
		Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(args, Map.class);
		
		if(map.get("key") == null){
			return;
		}

		String lang = map.get("key").toString();
		if(StringUtils.isNotBlank(lang)){
			if(lang.equalsIgnoreCase(RequestContext.get().getLang().name())){
				// 语言未变化，无需切换
				return;
			}
			
			ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(lang,this);
			
			this.getView().showConfirm(ResManager.loadKDString("切换语言需要刷新后生效，是否刷新？", "PersonalSettingNewPlugin_3", BOS_PORTAL_PLUGIN), MessageBoxOptions.YesNo, callBackListener);
		}
	
	}
	
	@SuppressWarnings("unchecked")
	private void switchAppearanceMode(String args) {
		if(StringUtils.isBlank(args)){
			return;
		}
		
		Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(args, Map.class);
		
		if(map.get("key") == null){
			return;
		}

		String mode = map.get("key").toString();

		personalSettingService.modifyAppearanceMode(RequestContext.get().getCurrUserId(), mode);
		
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.addAction("setAppearanceMode", mode);
        
        CustomControl customControl = this.getControl("modecustomcontrol");
        customControl.setData(mode);
	}
	
	/**
	 * The language confirm is the only confirm box in this class with a callback listener, so the
	 * callback id is the language number. Any result other than No switches the session language
	 * and reloads the full context path in the same window ("openStyle" 0).
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);

		// 取消则不切换语言
		if (MessageBoxResult.No == evt.getResult()) {
			return;
		}

		switchLanguage(evt.getCallBackId());
		
		//刷新页面
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		Map<String,String> mpURL = new HashMap<String,String>(2);
		RequestContext context = RequestContext.get();
		mpURL.put("url",context.getClientFullContextPath());
		mpURL.put("openStyle","0");
		proxy.addAction("openUrl", mpURL);
	}
	
	/**
	 * Makes no change when there is no context or the name already matches (case-sensitive here).
	 * The session is changed only when the language appears in the account's language list; if it
	 * does not, confirmCallBack still reloads the page with the old language.
	 */
	private void switchLanguage(String sysLang) {
		// 目标语言可用时写入会话
		RequestContext rc = RequestContext.get();
		if(rc == null){
			return;
		}
		
		if(sysLang.equals(rc.getLang().name())){
			return;
		}else{
			boolean needChange = false;
			// The tenant code goes to getCorrectAccount; the variable is later reused to hold the
			// global session id.
			String sessionId = rc.getTenantCode();
			Account currentCenter = AccountUtils.getCorrectAccount(rc.getAccountId(), sessionId);
			List<Language> languageList = LanguageService.getAllLanguage(currentCenter);
			for (Language langObj : languageList) {
				if (sysLang.equalsIgnoreCase(langObj.getNumber())) {
					needChange = true;
					break;
				}
			}
			if(needChange){
				sessionId = rc.getGlobalSessionId();
				SessionManager.editSessionValue(sessionId, "language", sysLang);
			}
		}
		
	}
	
	/**
	 * An empty selection in UserBizRoleCache shows the localized "none" text; otherwise the
	 * selected id is parsed as a long and the role's name is loaded and shown.
	 */
	private void initBizRole() {
		String userIdStr = RequestContext.get().getUserId();
		Long userId = Long.valueOf(userIdStr);
		String selBizRole = UserBizRoleCache.getSelBizRole(userId);
		
		if (selBizRole.equals("")) {
			getModel().setValue(BIZROLE, ResManager.loadKDString("无", "PersonalSettingPlugin_0", BOS_PORTAL_PLUGIN));
			return;
		}
		else {
			Long bizRoleId = Long.valueOf(selBizRole);
			DynamicObject bizRole = BusinessDataServiceHelper.loadSingle(bizRoleId, PERM_BUSIROLE);
			String bizRoleName = bizRole.get("name").toString();
			getModel().setValue(BIZROLE, bizRoleName);
		}
	}
	
	public abstract void initTheme(DynamicObject[] theme);

	/**
	 * Loads the user from cache only if it is enabled. When no user comes back, only the context
	 * user name is set and everything after, including themes, organization and business partner,
	 * is left unset for this call.
	 */
	private void initUserInfo() {
		String userIdStr = RequestContext.get().getUserId();
		long userId = Long.parseLong(userIdStr);
		String selectFields = "id, name, picturefield, ispartjob, dpt, position,entryentity";
		QFilter idFilter = new QFilter("id", "=", userId);
		QFilter enableFilter = new QFilter(ENABLE, "=", Boolean.TRUE);
		QFilter[] filters = { idFilter, enableFilter };
		DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, filters);
		if (userObj == null) {
			// 查不到用户信息时只显示上下文中的用户名
			getModel().setValue("user", RequestContext.get().getUserName());
			return;
		}
		Image icon = getControl("icon");
		String imageUrl = ImageUtil.getCurrentUserAvatarPath(true);
		icon.setUrl(imageUrl);
		getModel().setValue("user", userObj.getString("name"));
		// 设置用户所在主部门
		DynamicObjectCollection entryCol = userObj.getDynamicObjectCollection("entryentity");
		// The first entry that is not a part-time job counts as the main department. The loop
		// stops there even when that entry has no department, so a later full-time entry is never
		// used.
		if (entryCol != null && !entryCol.isEmpty()) {
			for (DynamicObject entry : entryCol) {
				if (entry.getBoolean("ispartjob")) {
					continue;
				}
				DynamicObject dpt = entry.getDynamicObject("dpt");
				if (dpt != null) {
					// Must run before showPersonInformationFrom, which reads mainOrg and
					// mainOrgName from the page cache.
					setOrgPageCache(dpt);
					getModel().setValue("mainorg", dpt.get("name"));
				}
				break;
			}
		}
		// 生成每日箴言
		getModel().setValue("proverbs", genProverbs());
		getModel().setValue("account", getAccountName());
		
		// Themes are loaded for every user; the panel hosting them is hidden when
		// YZJSpecialEditionUtils reports its setting open, and initTheme still receives the list.
		DynamicObject[] theme = getEnableThemeListSort();
        Boolean visible = !YZJSpecialEditionUtils.isOpenYunzhiJiaSetting();
        this.getView().setVisible(visible, "flexpanelap112");
		initTheme(theme);
		
		if(isNewPortal()){
			initLang();
			initAppearanceMode();
		}
		
		// 设置组织与商务伙伴
		Integer type = getType(userId);
		initOrg(userId);
		initBusPartner(type);
		return;
	}

	/**
	 * The name property may be a LocaleString or a plain value, so the cached name is read the
	 * matching way.
	 */
	private void setOrgPageCache(DynamicObject dpt) {
		getPageCache().put("mainOrg", dpt.getString("id"));
		if (dpt.get("name") instanceof LocaleString) {
			getPageCache().put("mainOrgName", dpt.getLocaleString("name").getLocaleValue());
		} else {
			getPageCache().put("mainOrgName", dpt.getString("name"));
		}
	}
	
	/**
	 * Sets the mode control only when a stored mode exists; a blank value leaves the control's
	 * default.
	 */
	private void initAppearanceMode(){
		long userId = RequestContext.get().getCurrUserId();
		String mode = personalSettingService.getAppearanceMode(userId);
		if(StringUtils.isNotBlank(mode)){
			CustomControl customControl = this.getControl("modecustomcontrol");
            customControl.setData(mode);
		}
	}
	
    /**
     * Loads enabled themes (enable = "1") ordered by createtime; protected so subclasses can reuse
     * the same query.
     */
    protected DynamicObject[] getEnableThemeListSort() {
        QFilter[] themeFilters = { new QFilter(ENABLE, "=", "1") };
        DynamicObject[] theme = BusinessDataServiceHelper.load("bas_uitheme", "id,"+NUMBER+", "
                + "name, version,thumbnail,color,background,content,"+ISDEFAULT, themeFilters, "createtime");
        return theme;
    }

	/**
	 * Returns null when the service gives back a null or empty map, or a map without this user.
	 */
	private Integer getType(Long userId) {
		List<Long> userIds = new ArrayList<>();
		userIds.add(userId);
		Map<Long, Integer> types = UserServiceHelper.getUserBaseTypeByIds(userIds);
		if (types != null && types.size() > 0) {
			Integer type = types.get(userId);
			return type;
		}
		return null;
	}
	
	/**
	 * Hides the business role area unless the parameter parses as true; for example a missing
	 * value or "false" hides it, "true" keeps it.
	 */
	private void bizRoleDisplay() {
		Map<String, Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();
		Object isEnableSingleBizRole = paramMap.get("isenablesinglebizrole");
		if (isEnableSingleBizRole == null || !Boolean.parseBoolean(isEnableSingleBizRole.toString())) {
			getView().setVisible(Boolean.FALSE, "flexpanelap113");
		}
	}
	
	/**
	 * Returns null when the public parameter hide_proverbs is Boolean true. A failure reading the
	 * parameter is only logged, and proverbs are then shown.
	 */
	private String genProverbs() {
		Object tabKey = null;
		try {
			tabKey = SystemParamServiceHelper.getPublicParameter("hide_proverbs");
		} catch (Exception e) {
			logger.info("SystemParamServiceHelper.getPublicParamete:", e);
		}
		if (tabKey != null && tabKey instanceof Boolean) {
			boolean tabBool = (boolean) tabKey;
			if (tabBool) {
				return null;
			}
		}

		DynamicObject[] provObj = null;
		String selectProperties = "description";
		SecureRandom r = new SecureRandom();
		Calendar c = Calendar.getInstance();
		// Hour buckets from the server clock: 6 to 11 morning, 12 noon, 13 to 17 afternoon,
		// anything else night. For example 17:59 gives hour 17, afternoon; 05:30 gives hour 5,
		// night.
		int hour = c.get(Calendar.HOUR_OF_DAY);
		String[] proverbs = null;
		
		if (hour >= 6 && hour < 12) {
			QFilter f = new QFilter(GROUP_NUMBER, "=", "morning");
			QFilter f1 = new QFilter(ENABLE, "=", "1");
			QFilter[] filters = { f, f1 };
			provObj = BusinessDataServiceHelper.load(ENTITY_ID_PROVERBS, selectProperties, filters);
		} else if (hour == 12) {
			QFilter f = new QFilter(GROUP_NUMBER, "=", "noon");
			QFilter f1 = new QFilter(ENABLE, "=", "1");
			QFilter[] filters = { f, f1 };
			provObj = BusinessDataServiceHelper.load(ENTITY_ID_PROVERBS, selectProperties, filters);
		} else if (hour >= 13 && hour < 18) {
			QFilter f = new QFilter(GROUP_NUMBER, "=", "afternoon");
			QFilter f1 = new QFilter(ENABLE, "=", "1");
			QFilter[] filters = { f, f1 };
			provObj = BusinessDataServiceHelper.load(ENTITY_ID_PROVERBS, selectProperties, filters);
		} else {
			QFilter f = new QFilter(GROUP_NUMBER, "=", "night");
			QFilter f1 = new QFilter(ENABLE, "=", "1");
			QFilter[] filters = { f, f1 };
			provObj = BusinessDataServiceHelper.load(ENTITY_ID_PROVERBS, selectProperties, filters);
		}
		if (provObj == null || provObj.length == 0) {
			return null;
		}
		proverbs = new String[provObj.length];
		for (int i = 0; i < provObj.length; i++) {
			proverbs[i] = provObj[i].getString(DESCRIPTION);
		}
		// With one proverb it is returned directly; with more, SecureRandom picks one uniformly,
		// e.g. index 0 to 3 for four records.
		if (proverbs.length == 1) {
			return proverbs[0];
		} else {
			return proverbs[r.nextInt(proverbs.length)];
		}
	}
	
	/**
	 * Hides the organization area when getOrgmanageMode() returns 1. Otherwise the login
	 * organization is worked out in fallbacks: processChangeLoginOrg, then resetHasPermLoginOrg
	 * with the context org, then the context org itself if nonzero. For example 0 from the first
	 * call, null from the reset and context org 100 give 100.
	 */
	private void initOrg(long userId) {

		boolean isSingOrg = OrgUnitServiceHelper.getOrgmanageMode() == 1;
		if(isSingOrg){
			getView().setVisible(Boolean.FALSE, "flexpanelap111");
			return;
		}
		// 获取默认登录组织
		Long newOrgId = UserHasPermOrgCache.processChangeLoginOrg(String.valueOf(userId), null);
		if (newOrgId == null || newOrgId.equals(0L)) {
			long curLoginOrgId = RequestContext.get().getOrgId();
			newOrgId = UserHasPermOrgCache.resetHasPermLoginOrg(userId, curLoginOrgId);
			if (newOrgId == null) {
				if (curLoginOrgId != 0L) {
					newOrgId = curLoginOrgId;
				}
			}
		}
		// Null or 0 after the fallbacks shows an empty organization and caches "" so later forms
		// get a blank org.
		if (newOrgId == null || newOrgId.equals(0L)) {
			//设置无
			getModel().setValue("org", "");
			getPageCache().put("org", "");
			return;
		}
		// 查询该组织名称与id
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(newOrgId, "bos_org", "name");
		// 设置当前用户登陆下的组织
		if (orgObj != null) {
			getModel().setValue("org", orgObj.getLocaleString("name"));
			getPageCache().put("org",orgObj.getPkValue().toString());
		}
	}

	/**
	 * Hides the business partner area when enable_switch_bizpartner is not true or the user base
	 * type is 100; a failure reading the parameter is logged and counts as disabled. Otherwise the
	 * context partner's name is shown if it is not blank.
	 */
	private void initBusPartner(Integer type) {
		// 如果不开启该参数则禁用商务伙伴
		boolean enableSwitchBizPartner = false;
		try {
			SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
			Object enable_switch_bizpartner = systemParamService.loadPublicParameterFromCache("enable_switch_bizpartner");
			if (enable_switch_bizpartner != null && Boolean.parseBoolean(enable_switch_bizpartner.toString())) {
				enableSwitchBizPartner = true;
			}
		} catch (Exception e) {
			logger.info(e.getMessage(), e);
		}
		if (!enableSwitchBizPartner || "100".equals(String.valueOf(type))) {
			getView().setVisible(Boolean.FALSE, "flexpanelbuspartner");
		} else {
			String name = PortalUserUtils.getBusPartnerName(RequestContext.get().getBizPartnerId());
			if (StringUtils.isNotBlank(name)) {
				getModel().setValue("buspartner", name);
			}
		}
	}

	/**
	 * Returns an empty string when the context account id matches no account.
	 */
	private String getAccountName() {
		Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		if (account != null) {
			return account.getAccountName();
		}
		return "";
	}

	/**
	 * Dispatches clicks by control key. In the new layout the setting and about forms close the
	 * personal center slide bill after opening. The title and "more" labels open the task center
	 * with id 0, tab type 1 for notifications and 2 for messages.
	 */
	@Override
	public void click(EventObject evt) {
		if (evt.getSource() instanceof Control) {
			Control c = (Control) evt.getSource();
			String key = c.getKey();
			switch (key) {
			case BTN_SETTING:
				showPersonInformationFrom();
				if(isNewPortal()){
					closePersonalCenter();
				}
				break;
			case BTN_ABOUT:
				showAboutForm();
				if(isNewPortal()){
					closePersonalCenter();
				}
				break;
			case BTN_LOGINOUT:
				loginout();
				break;
			case BTN_NEWPORTAL:
				switchPortal(true);
				break;
			case BTN_OLDPORTAL:
				switchPortal(false);
				break;
			case SVG_SWITCH_TENANT:
				showSwitchTenant();
				break;
			case SVG_SWITCH_ORG:
				showSwitchOrg();
				break;
			case SVG_SWITCH_BUSPARTNER:
				showSwitchBusPartner();
				break;
			case SVG_SWITCH_BIZROLE:
				showSwitchBizRole();
				break;
			case LABEL_NOTIFYMORE:
				this.showTaskForm(0L, 1);
				break;
			case LABEL_NOTIFY_TITLE:
				this.showTaskForm(0L, 1);
				break;
			case LABEL_MSGMORE:
				this.showTaskForm(0L, 2);
				break;
			case LABEL_MSG_TITLE:
				this.showTaskForm(0L, 2);
				break;
			case SERVICE_PANEL:
			case BTN_USERCENTER:
				this.getView().showConfirm(ResManager.loadKDString("无法登录用户中心，请联系管理员。", "PersonalSettingPlugin_2", BOS_PORTAL_PLUGIN),
						MessageBoxOptions.OK);
				break;
			case BLANK_PANEL:
				this.getView().executeClientCommand(CLIENT_COMMAND_BILL_CLOSE, new Object[] { BILL_PERSONAL_INFO_ID });
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Asks the client to hide the slide bill bos_portal_personalcenter.
	 */
	private void closePersonalCenter() {
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		Map<String, Object> showSlideBillParam = new HashMap<>(1);
		showSlideBillParam.put("formId", "bos_portal_personalcenter");
		showSlideBillParam.put("show", Boolean.FALSE);
		proxy.addAction("showSlideBill", showSlideBillParam);
	}
	
    /**
     * Only the new layout calls this; each title entry in the control metadata becomes the tooltip
     * text of that control.
     */
    private void setToolTips() {
    	Map<String, Object> settingMap = new HashMap<>();
    	settingMap.put("title", ResManager.loadKDString("设置", "PersonalSettingNewPlugin_0", BOS_PORTAL_PLUGIN));
    	getView().updateControlMetadata(BTN_SETTING, settingMap);
    	
    	Map<String, Object> logoutMap = new HashMap<>();
    	logoutMap.put("title", ResManager.loadKDString("退出", "PersonalSettingNewPlugin_1", BOS_PORTAL_PLUGIN));
    	getView().updateControlMetadata(BTN_LOGINOUT, logoutMap);
    	
    	Map<String, Object> langMap = new HashMap<>();
    	langMap.put("title", ResManager.loadKDString("切换语言", "PersonalSettingNewPlugin_2", BOS_PORTAL_PLUGIN));
    	getView().updateControlMetadata("langcustomcontrol", langMap);
    	
    	Map<String, Object> orgMap = new HashMap<>();
    	orgMap.put("title", ResManager.loadKDString("切换组织", "PersonalSettingNewPlugin_4", BOS_PORTAL_PLUGIN));
    	getView().updateControlMetadata(SVG_SWITCH_ORG, orgMap);
    	
    	Map<String, Object> buspartnerMap = new HashMap<>();
    	buspartnerMap.put("title", ResManager.loadKDString("切换商务伙伴", "PersonalSettingNewPlugin_5", BOS_PORTAL_PLUGIN));
    	getView().updateControlMetadata(SVG_SWITCH_BUSPARTNER, buspartnerMap);
	}
    /**
     * Assumes the source is a CardEntry; any entry other than the notification entry is treated as
     * the message entry. A missing row entity leaves the id at 0.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
		CardEntry cardEntry = (CardEntry) evt.getSource();
		if (NOTIFY_ENTITY.equals(cardEntry.getEntryKey())) {
			DynamicObject taskObj = getModel().getEntryRowEntity(NOTIFY_ENTITY, evt.getRow());
			long taskId = 0L;
			if (taskObj != null) {
				taskId = taskObj.getLong("taskid");
			}
			this.showTaskForm(taskId, 1);
		} else {
			DynamicObject msgObj = getModel().getEntryRowEntity(MSG_ENTITY, evt.getRow());
			long messageId = 0L;
			if (msgObj != null) {
				messageId = msgObj.getLong("messageid");
			}
			this.showTaskForm(messageId, 2);
		}
    }
	
	/**
	 * Passes the org values cached by setOrgPageCache and initOrg; a key not yet cached passes
	 * null. Closing the form triggers closedCallBack with "personInfo", which refreshes the
	 * avatar.
	 */
	private void showPersonInformationFrom() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_personalsettings");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("orgName", getPageCache().get("mainOrgName"));
		parameter.setCustomParam("org", getPageCache().get("org"));
		parameter.setCustomParam("mainOrg", getPageCache().get("mainOrg"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "personInfo");
        parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
	}

	/**
	 * Sets the dialog height from the license mode: 456px for mode types 2 and 4; otherwise 346px
	 * in an OEM environment, in education mode or with fewer than two versions, and the default
	 * height in all other cases.
	 */
	private void showAboutForm() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_portal_about_new");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setShowTitle(false);
		parameter.setShowClose(false);
		ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
		int modelType = licenseService.getModeType();
		if (modelType == 2 || modelType == 4) {
			StyleCss styleCss = new StyleCss();
			styleCss.setHeight("456px");
			parameter.getOpenStyle().setInlineStyleCss(styleCss);
		} else {
			int count = VersionService.getVersionCount();
			boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
			if (oemEnv || ModeTypeUtils.isEducation() || count < 2){
				StyleCss styleCss = new StyleCss();
				styleCss.setHeight("346px");
				parameter.getOpenStyle().setInlineStyleCss(styleCss);
			}
		}
		getView().showForm(parameter);
	}

	/**
	 * Adds the current language enum name as a language query parameter when the context has one,
	 * then opens the logout URL in the same window.
	 */
	private void loginout() {
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		Map<String, String> mpURL = new HashMap<>();
		String logoutUrl = "auth/logout.do";
		if (RequestContext.get() != null && RequestContext.get().getLang() != null) {
			logoutUrl += "?language=" + RequestContext.get().getLang().name();
		}
		mpURL.put("url", logoutUrl);
		mpURL.put("openStyle", "0");
		proxy.addAction("openUrl", mpURL);
	}

	private void switchPortal(boolean isNewPortal) {
		NewPortalUtils.refreshPortal(getView(),isNewPortal);
	}

	/**
	 * The dialog's returned map supplies the new account name, applied in closedCallBack.
	 */
	private void showSwitchTenant() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pc_main_switchtenant");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, SVG_SWITCH_TENANT);
        parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
	}
	
	/**
	 * Lists only the partners linked to the user; the current partner is preselected only when it
	 * is among them.
	 */
	private void showSwitchBusPartner() {
		ListShowParameter parameter = ShowFormHelper.createShowListForm("bd_bizpartner", false, 0, true);
		parameter.setFormId("pc_main_switchpartner");
        parameter.setCaption(ResManager.loadKDString("切换商务伙伴", "PersonalSettingPlugin_18", BOS_PORTAL_PLUGIN));

        CloseCallBack closeCallBack = new CloseCallBack(this, SVG_SWITCH_BUSPARTNER);
        parameter.setCloseCallBack(closeCallBack);

        // 设置过滤项
        long lUserId = Long.parseLong(RequestContext.get().getUserId());
		List<Long> ids = UserServiceHelper.getBizPartnerByUserId(lUserId);
        setSwitchBusPartnerFilters(parameter,  ids);
        setSelectedBusPartner(parameter, ids);
        getView().showForm(parameter);
	}

	/**
	 * Filters the list to permitted organizations and preselects the login organization before
	 * showing it.
	 */
	private void showSwitchOrg() {
		ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", false, 0, true);
		parameter.setFormId("pc_main_switchorg");
        parameter.setCaption(ResManager.loadKDString("切换组织", "PersonalSettingPlugin_20", BOS_PORTAL_PLUGIN));

        CloseCallBack closeCallBack = new CloseCallBack(this, SVG_SWITCH_ORG);
        parameter.setCloseCallBack(closeCallBack);

        // 设置过滤项
        setSwitchOrgFilters(parameter);

        setSelectedOrg(parameter);
        getView().showForm(parameter);
	}
	
	/**
	 * Lists only the user's business roles and preselects the one currently chosen.
	 */
	private void showSwitchBizRole() {
		ListShowParameter parameter = ShowFormHelper.createShowListForm(PERM_BUSIROLE, false, 0, true);
		parameter.setFormId("perm_switchbizrole");
        parameter.setCaption(ResManager.loadKDString("切换业务角色", PERSONAL_SETTING_PLUGIN_6, BOS_PORTAL_PLUGIN));

    	CloseCallBack closeCallBack = new CloseCallBack(this, SVG_SWITCH_BIZROLE);
        parameter.setCloseCallBack(closeCallBack);
        
    	setSwitchBizRoleFilters(parameter);
    	
    	setSelectedBizRole(parameter);
        getView().showForm(parameter);
	}
	
	/**
	 * Appends two filters to the list: ids the user has permission for (as returned when
	 * getUserHasPermOrgs is called with true), and structure.view equal to 15.
	 */
	private void setSwitchOrgFilters(ListShowParameter parameter) {
		List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
		long lUserId = RequestContext.get().getCurrUserId();
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(lUserId, true);
        QFilter orgFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
        qFilters.add(orgFilter);
        ArrayList<Long> list = new ArrayList<>(2);
        list.add(15L);
        QFilter viewFilter = new QFilter("structure.view", "in", list);
        qFilters.add(viewFilter);
	}
	
	/**
	 * An empty id list gives an "in" filter with no values.
	 */
	private void setSwitchBusPartnerFilters(ListShowParameter parameter, List<Long> ids) {
		List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
		QFilter filter = new QFilter("id", "in", ids);
		qFilters.add(filter);
	}
	
	private void setSwitchBizRoleFilters(ListShowParameter parameter) {
		List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
		long userId = Long.parseLong(RequestContext.get().getUserId());
		QFilter bizRoleFilter = new QFilter("id", "in", UserBizRoleCache.getUserBizRoles(userId));
		qFilters.add(bizRoleFilter);
    }
	
	/**
	 * No row is preselected when the context org is 0 or no bos_org record matches that id with
	 * structure.view 15 or 1.
	 */
	private void setSelectedOrg(ListShowParameter parameter) {
		long orgId = RequestContext.get().getOrgId();
        if (orgId == 0L) {
            return;
        }
        QFilter orgFilter = new QFilter("id", "=", orgId);
        ArrayList<Long> list = new ArrayList<>(2);
        list.add(15L);
        list.add(1L);
        QFilter viewFilter = new QFilter("structure.view", "in", list);
        QFilter[] filters = new QFilter[2];
        filters[0] = viewFilter;
        filters[1] = orgFilter;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", filters);
        if (dynamicObject == null) {
            return;
        }
        parameter.setSelectedRow(dynamicObject.getPkValue());
	}
		
	/**
	 * Logs the context partner id before checking it against the allowed list.
	 */
	private void setSelectedBusPartner(ListShowParameter parameter, List<Long> ids) {
		Long busPartnerId = RequestContext.get().getBizPartnerId();
		logger.info("上下文商务伙伴id：" + busPartnerId);
		if (busPartnerId == null || !ids.contains(busPartnerId)) {
			return;
		}
		parameter.setSelectedRow(busPartnerId);
	}
	
	/**
	 * An empty selection is written back to UserBizRoleCache as null and nothing is preselected;
	 * otherwise the role must load from cache to be preselected.
	 */
	private void setSelectedBizRole(ListShowParameter parameter) {
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String selBizRole = UserBizRoleCache.getSelBizRole(userId);

		if (selBizRole.equals("")) {
			UserBizRoleCache.setSelBizRole(userId, null);
			return;
		}
		
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("id", "=", Long.parseLong(selBizRole));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(PERM_BUSIROLE, "bizrole", filters);
        if (dynamicObject == null) {
            return;
        }
        parameter.setSelectedRow(dynamicObject.getPkValue());
	}

	/**
	 * Keeps SWITCHTHEMEPANEL_SHOW in step with the panel's visibility.
	 */
	@Deprecated
	public void showSwitchThemePanel(boolean isVisible) {
		getView().setVisible(isVisible, "switchthemepanel");
		getPageCache().put(SWITCHTHEMEPANEL_SHOW, isVisible ? "1" : "0");
	}

	/**
	 * Starts both list loads. Each one only shows its loading panel and requests a client
	 * callback; the data comes in clientCallBack.
	 */
	private void showAllMsg(){
		sendNotificationAction();
		sendMessageAction();
	}

	/**
	 * The loading image control must exist, as it is used without a null check. Both the list
	 * panel and the empty panel are hidden so only the loading panel shows.
	 */
	private void sendNotificationAction() {
		Image image = this.getControl(KEY_MARK_IMAGE);
		image.setUrl(LOADING_IMAGE_URL);
		this.getView().setVisible(Boolean.FALSE, "taskflexpanelap");
		this.getView().setVisible(Boolean.FALSE, "markpanel");
		this.getView().setVisible(Boolean.TRUE, KEY_MARK_LOADING_PANEL);
		sendAction("showNotification");
	}

	/**
	 * Fetches up to DEFAULT_COUNT pending tasks. An empty result shows the empty panel; otherwise
	 * the old rows are cleared first, so repeated callbacks do not add duplicate rows.
	 */
	private void showNotification() {
		this.getView().setVisible(Boolean.FALSE, KEY_MARK_LOADING_PANEL);
		String userId = RequestContext.get().getUserId();
		List<Map<String, Object>> notifyList = MessageCenterServiceHelper.getToHandleTasksMessage(Long.valueOf(userId), DEFAULT_COUNT);
		
		if (notifyList == null || notifyList.isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, "taskflexpanelap");
			this.getView().setVisible(Boolean.TRUE, "markpanel");
			return;
		}
		this.getView().setVisible(Boolean.TRUE, "taskflexpanelap");
		this.getView().setVisible(Boolean.FALSE, "markpanel");
		clearOldNotify(NOTIFY_ENTITY);
		
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Rows are created between beginInit and endInit as one batch, and updateView then sends
		// the entry to the client.
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("taskid");
		vs.addField("notifytitle");
		vs.addField("notification");
		vs.addField("notifydate");
		for (Map<String, Object> notifyMap : notifyList) {
			// String.valueOf keeps the text non-null, which replaceHtmlLabel needs.
			String notification = String.valueOf(notifyMap.get(CONTENT));

			notification = replaceHtmlLabel(notification);
			
			// A non-null handle state is added after a space, e.g. "Approve order" plus "done"
			// gives "Approve order done".
			Object handlestate = notifyMap.get("handlestate");

			if (handlestate != null) {
				notification = notification + " " + handlestate;
			}

			// Date values become display text through caculateTime; any other value is stored as
			// it is.
			Object notifydate = notifyMap.get("time");
			if (notifydate instanceof Date) {
				notifydate = TaskAndMsgUtil.caculateTime((Date) notifydate);
			}

			// Values follow the addField order: task id, title, text, date.
			vs.addRow(new Object[] { notifyMap.get("id"), notifyMap.get("title"), notification, notifydate });
		}
		model.batchCreateNewEntryRow(NOTIFY_ENTITY, vs);
		model.endInit();
		this.getView().updateView(NOTIFY_ENTITY);
	}
	
	/**
	 * Registers a one-time asynchronous client callback with zero delay; the client then calls
	 * clientCallBack with the same name.
	 */
	private void sendAction(String name) {
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		Map<String, Object> param = new HashMap<>();
		param.put("name", name);
		param.put("duration", 0);
		param.put("async", Boolean.TRUE);
		proxy.addAction("addClientCallBack", param);
	}

	/**
	 * Drops leading line breaks one at a time, then keeps only the text before the next break and
	 * adds "...". For example "<br/>A<br/>B" becomes "A<br/>B" and then "A..."; "A" stays "A";
	 * "<br/>" becomes "".
	 */
	private String replaceHtmlLabel(String content) {
		int labelIndex = content.indexOf(HTML_NEWLINE_LABEL);
		if (labelIndex == -1) {
			return content;
		}
		if (labelIndex == 0) {
			return replaceHtmlLabel(content.substring(HTML_NEWLINE_LABEL.length()));
		}
		return StringUtils.substringBefore(content, HTML_NEWLINE_LABEL) + HTML_MORE_LABEL;
	}
	
	/**
	 * Message counterpart of sendNotificationAction, with its own image and panels.
	 */
	private void sendMessageAction() {
		Image icon = this.getControl(KEY_MSG_IMAGE);
		icon.setUrl(LOADING_IMAGE_URL);
		this.getView().setVisible(Boolean.FALSE, "msgflexpanelap");
		this.getView().setVisible(Boolean.FALSE, "nomsgpanel");
		this.getView().setVisible(Boolean.TRUE, KEY_MSG_LOADING_PANEL);
		sendAction("showMessage");
	}
	
	/**
	 * Same flow as showNotification, but uses unread messages fetched with the string user id and
	 * takes the date from "createdate".
	 */
	private void showMessage() {
		this.getView().setVisible(Boolean.FALSE, KEY_MSG_LOADING_PANEL);
		String userId = RequestContext.get().getUserId();
		List<Map<String, Object>> messageList = MessageCenterServiceHelper.getUnReadMessage(userId, DEFAULT_COUNT);

		if (messageList == null || messageList.isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, "msgflexpanelap");
			this.getView().setVisible(Boolean.TRUE, "nomsgpanel");
			return;
		}
		this.getView().setVisible(Boolean.TRUE, "msgflexpanelap");
		this.getView().setVisible(Boolean.FALSE, "nomsgpanel");
		clearOldNotify(MSG_ENTITY);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("messageid");
		vs.addField("msgtitle");
		vs.addField("message");
		vs.addField("msgdate");

		for (Map<String, Object> messageMap : messageList) {
			String notification = String.valueOf(messageMap.get(CONTENT));
			
			notification = replaceHtmlLabel(notification);

			Object handlestate = messageMap.get("handlestate");
			
			if (handlestate != null) {
				notification = notification + " " + handlestate;
			}
			// 转换时间显示
			Object notifydate = messageMap.get("createdate");
			if (notifydate instanceof Date) {
				notifydate = TaskAndMsgUtil.caculateTime((Date) notifydate);
			}

			// Values follow the addField order: message id, title, text, date.
			vs.addRow(new Object[] { messageMap.get("id"), messageMap.get("title"), notification, notifydate });
		}
		model.batchCreateNewEntryRow(MSG_ENTITY, vs);
		model.endInit();
		this.getView().updateView(MSG_ENTITY);
	}
	
	/**
	 * 清除之前通知，避免重复
	 * 
	 * @param entryentityName
	 */
	private void clearOldNotify(String entryentityName) {
		this.getModel().deleteEntryData(entryentityName);
	}
	/**
	 * 打开任务中心并定位到提醒或消息页签
	 *
	 * @param id
	 * @param personCenterOpenType
	 */
	private void showTaskForm(long id,int personCenterOpenType) {

		// Without a main view it only navigates by URL to the task center, so the id and tab type
		// are not passed. With a main view it first closes the slide bill, then opens the wftask
		// app with both in its custom parameters.
		if (getView().getMainView() == null) {
			getView().openUrl("#/dform?formId=" + WF_TASKCENTERHOME);
		}else {
			// 打开任务中心表单
			IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("close", Boolean.TRUE);
			proxy.addAction("showSlideBill", paramMap);
			Map<String, Object> map = new HashMap<>(4);
			map.put("view", getView());
			map.put("appmainnumber", WF_TASKCENTERHOME);
			// Requires the app info for "wftask" to exist, as its name is read directly.
			map.put("appname", AppMetadataCache.getAppInfo("wftask").getName());
			Map<String, Object> customparameters = new HashMap<>(2);
			customparameters.put("tabType", personCenterOpenType);
			customparameters.put("messageId", id);
			map.put("customparameters", customparameters);
			// 需要透传查询参数
			OpenPageUtils.openApp("wftask", null, map, this.getView());
		}
	}
	
	/**
	 * 表单插件接收其他页面关闭方法
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// The action id is the key passed to CloseCallBack when the dialog opened. Null or non-Map
		// return data, such as a dialog closed without choosing, changes nothing.
		String key = evt.getActionId();
		Object returnData = evt.getReturnData();
		if (returnData == null) {
			return;
		}
		if (returnData instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) returnData;
			switch (key) {
			case SVG_SWITCH_TENANT:
				getModel().setValue("account", map.get("name"));
				break;
			case SVG_SWITCH_THEME:
				break;
			case SVG_SWITCH_ORG:
				switchOrg(map);
				break;
			case SVG_SWITCH_BUSPARTNER:
				switchBusPartner(map);
				break;
			case SVG_SWITCH_BIZROLE:
				switchBizRole(map);
				break;
			case "personInfo":
				updateUserImage(map);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A null userImage falls back to the current avatar path; otherwise the value is made into a
	 * full URL. The panel icon is updated, then each of the three main view icons that exists, and
	 * sendFormAction sends the main view's changes to the client.
	 */
	private void updateUserImage(Map<String, Object> map) {
		Object userImage = map.get("userImage");
		String image;
		if (userImage == null) {
			image = ImageUtil.getCurrentUserAvatarPath(true);
		} else {
			image = ImageUtil.getFullImageUrl(userImage.toString());
		}
		Image icon = getControl("icon");
		icon.setUrl(image);
		this.getView().updateView("icon");
		IFormView mainView = this.getView().getMainView();
		if (mainView == null) {
			return;
		}
		updateIconImage(mainView, image, "usericon");
		updateIconImage(mainView, image, "newusericon");
		updateIconImage(mainView, image, "usericonbrandup");
		getView().sendFormAction(mainView);
	}

	/**
	 * Layouts without the named icon are skipped.
	 */
	private void updateIconImage(IFormView formView, String image, String icon) {
		Image usericon = formView.getControl(icon);
		if (usericon != null) {
			usericon.setUrl(image);
			formView.updateView(icon);
		}
	}

	/**
	 * The map must hold a Long orgId and a Boolean setDefault; if either is missing the unboxing
	 * casts throw. The default is stored only when asked, but switchUserDefaultOrg runs every time
	 * so the cached default follows the new org.
	 */
	private void switchOrg(Map<String, Object> returnData) {
		long orgId = (long) returnData.get("orgId");
		boolean setDefault = (boolean) returnData.get("setDefault");
		if (setDefault) {
			UserServiceHelper.setUserDefaultOrg(Long.parseLong(RequestContext.get().getUserId()), orgId);
		} 

		//如果默认组织变更，那么需要及时刷新默认组织缓存
		UserServiceHelper.switchUserDefaultOrg(orgId);

		getModel().setValue("org", returnData.get("orgName"));
		getPageCache().put("org", orgId + "");
	}
	
	/**
	 * With setDefault, the record and session are updated in a transaction; on failure a message
	 * is shown and the display is left as it was. Without it only the session value changes.
	 * Either success path ends with a full page refresh.
	 */
	private void switchBusPartner(Map<String, Object> returnData) {
		long busPartnerId = (long) returnData.get("busPartnerId");
		boolean setDefault = (boolean) returnData.get("setDefault");
		if (setDefault) {
			try {
				setUserDefaultBusPartner(Long.parseLong(RequestContext.get().getUserId()), busPartnerId);
			} catch (Exception exception) {
				logger.info("切换商务伙伴并设为默认失败，原因：", exception.getMessage());
				getView().showMessage(ResManager.loadKDString("切换商务伙伴失败。", "PersonalSettingPlugin_19", BOS_PORTAL_PLUGIN));
				return;
			}
		} else {
			SessionManager.editSessionValue(RequestContext.get().getGlobalSessionId(), "bizPartnerId", String.valueOf(busPartnerId));
		}
		// 更新商务伙伴显示并刷新页面
		getModel().setValue("buspartner", returnData.get("busPartnerName"));
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		proxy.addAction("f5Refresh", null);
	}
	
	/**
	 * Creates a new bas_userdefaultorg record for the user when none exists. The save and the
	 * session update run in one required transaction; any exception marks it for rollback and is
	 * rethrown to switchBusPartner.
	 */
	private void setUserDefaultBusPartner(long userID, long defaultId) throws Exception {
		DynamicObject defaultBusPartnerObj = PortalUserUtils.loadUserDefaultBusPartner(userID);
		if (defaultBusPartnerObj == null) {
			defaultBusPartnerObj = BusinessDataServiceHelper.newDynamicObject("bas_userdefaultorg");
			defaultBusPartnerObj.set("user", userID);
		}
		defaultBusPartnerObj.set("bizpartner", defaultId);
		DynamicObject[] dataEntities = new DynamicObject[1];
		dataEntities[0] = defaultBusPartnerObj;
        try (TXHandle h = TX.beginRequired()) {
            try {
				SaveServiceHelper.save(dataEntities);
				SessionManager.editSessionValue(RequestContext.get().getGlobalSessionId(), "bizPartnerId",
						String.valueOf(defaultId));
			} catch (Exception e) {
				h.markRollback();
				throw e;
			}
        }
	}
	
	/**
	 * Each enabled language becomes an item with id, localized text and isSelected, which is true
	 * only for an exact, case-sensitive match with the current language name.
	 */
	private void initLang(){
		List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
		CustomControl customControl = this.getControl("langcustomcontrol");
		List<Map<String,Object>> items = new ArrayList<>(enabledLangs.size());
		String selectNum = RequestContext.get().getLang().name();
		for(EnabledLang enabledLang:enabledLangs){
			Map<String,Object> map = new HashMap<>(16);
			String number = enabledLang.getNumber();
			LocaleString name = new LocaleString(enabledLang.getName());
			map.put("id",number);
			map.put("text",name);
	
			boolean isSelect = false;
			if(selectNum != null && selectNum.equals(number)){
				isSelect = true;
			}
			map.put("isSelected",isSelect);
			items.add(map);
		}
		customControl.setData(items);
	}
	
	/**
	 * A return map without bizRoleId changes nothing; otherwise the role is loaded by id and its
	 * name shown.
	 */
	private void switchBizRole(Map<String, Object> returnData) {
		Long bizRoleId = (Long) returnData.get("bizRoleId");
		if (bizRoleId == null) {
			return;
		}
		DynamicObject bizRole = BusinessDataServiceHelper.loadSingle(bizRoleId, PERM_BUSIROLE);
		String bizRoleName = bizRole.get("name").toString();
		getModel().setValue(BIZROLE, bizRoleName);
	}
}
