/*
 * Backs the "save as" dialog that stores the parent portal page's current card layout as a new
 * shared scheme. registerListener narrows the groups lookup and, through setUserFilter, the users
 * lookup, and records in userType whether the current user is external or internal.
 * afterCreateNewData fills the scheme number and, for external users, hides every scope field
 * except users. The OK button runs checkSaveable and then saveSchemeConfig, which reads the layout
 * and cached card settings from the parent view, saves them with this dialog's data entity,
 * refreshes the parent grid and closes the dialog.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.constant.SchemeType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class PortalSchemeSaveAsPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
	private static Log logger = LogFactory.getLog(PortalSchemeSaveAsPlugin.class);

	private static final String BTN_CANCEL = "cancel";
	private static final String BTN_OK = "ok";

	private static final String CTRL_GRIDCONTAINER = "gridcontainerap";
	private static final String SCHEME_ADMIN_USER = "1,2,3,10";

	/**
	 * Set to "out" for external users and to "in" for internal non-admin users by setUserFilter;
	 * admin users keep this default. beforeF7Select reads it, so it must be set in
	 * registerListener before any lookup opens.
	 */
	private String userType = "in";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		MulBasedataEdit group = this.getControl("groupids");
		// Removes one fixed group id from the choices in the group scope lookup.
		group.setQFilter(new QFilter("id", "<>", 641718110033824768L));

		BasedataEdit userids = this.getControl("userids");
		userids.addBeforeF7SelectListener(this);

		// Must run after the listener is added; it also sets userType, which beforeF7Select
		// depends on.
		setUserFilter(userids);

		// 添加按钮的点击监听
		this.addClickListeners(new String[]{BTN_OK, BTN_CANCEL});
	}

	/**
	 * 设置用户范围
	 * @param userids
	 */
	private void setUserFilter(BasedataEdit userids) {
		// 获取当前用户id
		String currUserId = RequestContext.get().getUserId();
		QFilter qFilter = null;
		// 根据不同的用户类型设置对应的用户范围
		if ("200".equals(String.valueOf(getType()))) {
			// 外部用户
			this.userType = "out";
			//获取当前外部用户关联的商业伙伴
			List<Long> partnerByUserId = UserServiceHelper.getBizPartnerByUserId(Long.parseLong(currUserId));

			DynamicObjectCollection query = QueryServiceHelper.query("bos_bizpartneruser", "usertype", new QFilter[] { new QFilter("user", "=", Long.parseLong(currUserId)) });

			// The comma-separated usertype of the first partner-user row for the current user; it
			// stays null when there is no row, and the user list is then filtered by partner
			// alone.
			String userType = null;
			if (query != null && !query.isEmpty()) {
				userType = query.get(0).getString("usertype");
			}

			List<Long> users = getUserIdByPartner(partnerByUserId, userType);
			qFilter = new QFilter("id","in",users);
			userids.setQFilter(qFilter);
		} else {
			// 内部用户
			String adminUser = SystemPropertyUtils.getProptyByTenant("scheme_admin_user", RequestContext.get().getTenantId());
			if (StringUtils.isEmpty(adminUser)) {
				adminUser = SCHEME_ADMIN_USER;
			}
			boolean adminFlag = false;
			// Each token is compared exactly with the current user id string, so a token with
			// spaces around it never matches.
			for (String s : adminUser.split(",")) {
				if (s.equals(currUserId)) {
					adminFlag = true;
					break;
				}
			}
			// Admin users get no filter at all, so they may pick any user.
			if (StringUtils.isNotEmpty(currUserId) && !adminFlag) {
				this.userType = "in";
				DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "id,name,entryentity.dpt",
						new QFilter[]{new QFilter("id", "=", Long.parseLong(currUserId))}, null);

				// One value per department entry of the current user, so a user in several
				// departments contributes each of them.
				List<Long> orgIds = query.stream().map(v -> v.getLong("entryentity.dpt")).collect(Collectors.toList());
				List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);
				orgIds.addAll(subOrgIds);
				// Example: a user in department 100 whose only child is 101 may pick users in 100,
				// in 101, or with no department; if no department is found, no filter is set.
				if (orgIds.size() > 0) {
					if (qFilter == null) {
						qFilter = new QFilter("entryentity.dpt", "in", orgIds);
					} else {
						qFilter.or(new QFilter("entryentity.dpt", "in", orgIds));
					}
					qFilter.or(new QFilter("entryentity.dpt", "is null", null));
					userids.setQFilter(qFilter);
				}
			}
		}
	}

	/**
	 *  根据商业伙伴，获取这些商业伙伴的外部用户
	 * @param partnerByUserId
	 * @param userType
	 * @return
	 */
	private List<Long> getUserIdByPartner(List<Long> partnerByUserId, String userType) {
		QFilter qFilter = null;
		// Each type adds three alternatives, for the stored list being exactly it, starting with
		// it or ending with it. Example: type "2" matches "2", "2,5" and "5,2"; all types are
		// OR-ed together.
		if (userType != null) {
			String[] types = userType.split(",");
			for (String type : types) {
				if (qFilter == null) {
					qFilter = new QFilter("usertype", "=", type);
					qFilter.or("usertype", "like", type + ",%").or("usertype", "like", "%," + type);
				} else {
					qFilter.or("usertype", "=", type).or("usertype", "like", type + ",%").or("usertype", "like", "%," +  type);
				}
			}
		}

		// The partner condition is always present; without any usertype it is the whole filter.
		if (qFilter == null) {
			qFilter = new QFilter("bizpartner", "in", partnerByUserId);
		} else {
			qFilter.and("bizpartner", "in", partnerByUserId);
		}

		DynamicObjectCollection query = QueryServiceHelper.query("bos_bizpartneruser", "user", new QFilter[] { qFilter });
		List<Long> user = query.stream().map(v -> v.getLong("user")).collect(Collectors.toList());
		return user;
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String ctrlKey = ctrl.getKey();

		IPageCache pageCache = this.getPageCache();

		// Only the OK and Cancel keys registered in registerListener reach here; other keys do
		// nothing.
		switch (ctrlKey) {
			case BTN_OK:
				saveSchemeConfig();
				break;
			case BTN_CANCEL:
				this.getView().close();
				break;
		}

	}



	/**
	 * Checks run in order: number, name, share scope, then a name clash with an existing
	 * portal_scheme. The first failure shows a tip and returns false, so later checks are skipped.
	 */
	public boolean checkSaveable() {
		DynamicObject scheme = getModel().getDataEntity();
		String number = scheme.getString("number");
		if (StringUtils.isEmpty(number)) {
			this.getView().showTipNotification(ResManager.loadKDString("方案编码不能为空。", "PortalSchemeSaveAsPlugin_3", "bos-portal-plugin", new Object[0]));
			return false;
		}

		ILocaleString name = scheme.getLocaleString("name");
		if (name == null || name.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("方案名称不能为空。", "PortalSchemeSaveAsPlugin_4", "bos-portal-plugin", new Object[0]));
			return false;
		}

		// true means all five scope collections are empty, which rejects the save.
		boolean saveScope = checkSaveScope(scheme);

		if (saveScope){
			this.getView().showTipNotification(ResManager.loadKDString("请选择方案的共享范围。", "PortalSchemeSaveAsPlugin_5", "bos-portal-plugin", new Object[0]));
			return false;
		}

		// Matches the name with equals over all portal_scheme records, so any existing scheme with
		// the same name blocks saving.
		QFilter[] qf = {QFilter.of("name = ?", new Object[]{scheme.getString("name")})};
		DynamicObject schemeObj =BusinessDataServiceHelper.loadSingle("portal_scheme", "id", qf);

		if (schemeObj != null){
			this.getView().showTipNotification(ResManager.loadKDString("名称已存在，请修改。", "PortalSchemeSaveAsPlugin_0", "bos-portal-plugin", new Object[0]));
			return false;
		}

		return true;
	}

	private boolean checkSaveScope(DynamicObject  scheme){
		DynamicObjectCollection groupIds = scheme.getDynamicObjectCollection("groupids");
		DynamicObjectCollection orgIds = scheme.getDynamicObjectCollection("orgids");
		DynamicObjectCollection users = scheme.getDynamicObjectCollection("userids");
		DynamicObjectCollection roles = scheme.getDynamicObjectCollection("roleids");
		DynamicObjectCollection userTypes = scheme.getDynamicObjectCollection("usertypeids");

		boolean flag = CollectionUtils.isEmpty(groupIds) && CollectionUtils.isEmpty(orgIds) && CollectionUtils.isEmpty(users) && CollectionUtils.isEmpty(roles) && CollectionUtils.isEmpty(userTypes);
		return flag;
	}

	private IFormView getFormParentView(){
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		// Returns the parent page's view without its plugins; saveSchemeConfig uses it for the
		// model, page cache and grid.
		return this.getView().getViewNoPlugin(parentPageId);
	}

	public void saveSchemeConfig() {
		if (!checkSaveable()) {
			return;
		}
		IFormView parentView = this.getFormParentView();
		IDataModel parentDataModel = parentView.getModel();
		IPageCache parentPageCache = (IPageCache) parentView.getService(IPageCache.class);
		// The layout is read from the parent grid container, so it is what the parent page shows
		// now rather than this dialog's data.
		String newLayout = CardUtils.getNewLayout(parentView, CTRL_GRIDCONTAINER);

		CardUtils cardUtils = new CardUtils(parentView, parentPageCache, parentDataModel, logger);

		//获取原方案卡片信息
		String cacheStr = parentPageCache.get("cache_allCardConfig");
		// The parent caches the card settings as a JSON map under "cache_allCardConfig"; a missing
		// entry becomes an empty map so saving still goes ahead.
		Map<String, String> allCardConfigMap = Optional.ofNullable(cacheStr).map(s -> (Map<String, String>) SerializationUtils.fromJsonString(cacheStr, Map.class)).orElseGet(HashMap::new);
		// The scheme fields (number, name, scope) come from this dialog's data entity; the success
		// message and grid refresh happen only when the save reports true.
		if (cardUtils.saveMainPageInfo(SchemeType.GroupScheme, newLayout, allCardConfigMap, null,this.getModel().getDataEntity())) {
			parentView.showSuccessNotification(ResManager.loadKDString("保存成功。", "PortalSchemeSaveAsPlugin_1", "bos-portal-plugin", new Object[0]));
			GridContainer gc = parentView.getControl(CTRL_GRIDCONTAINER);
			gc.triggerContainer();
		}

		// Sends the actions queued on the parent view (notification, grid refresh) to the client
		// along with this dialog's response; the dialog closes whether or not the save succeeded.
		this.getView().sendFormAction(parentView);
		this.getView().close();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Label labelap = (Label)this.getView().getControl("labelap");
		labelap.setText(ResManager.loadKDString("设置方案的共享范围：", "PortalSchemeSaveAsPlugin_6", "bos-portal-plugin", new Object[0]));

		// 获取编码
		String number = CodeRuleServiceHelper.getNumber("portal_scheme", BusinessDataServiceHelper.newDynamicObject("portal_scheme"), null);
		if (StringUtils.isNotEmpty(number)) {
			this.getModel().setValue("number", number);
		}

		if ("200".equals(String.valueOf(getType()))) {
			// 外部用户， 隐藏组织范围、组别范围、角色范围、用户类型字段
			this.getView().setVisible(false, "orgids");
			this.getView().setVisible(false, "groupids");
			this.getView().setVisible(false, "roleids");
			this.getView().setVisible(false, "usertypeids");
		}

	}

	/**
	 * Looks up the base type of the current user only; returns null when the service gives no map
	 * or an empty one.
	 */
	private Integer getType() {
		Long userId = RequestContext.get().getCurrUserId();
		List<Long> userIds = new ArrayList<>();
		userIds.add(userId);
		Map<Long, Integer> types = UserServiceHelper.getUserBaseTypeByIds(userIds);
		if (types != null && types.size()>0) {
			Integer type = types.get(userId);
			return type;
		}

		return null;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		// Both branches switch the lookup to style 3; internal users see all external user types,
		// while external users see external users only.
		if ("in".equals(userType)) {
			showParameter.setF7Style(3);
			showParameter.setCustomParam("externalUserType", "all");
		} else if ("out".equals(userType)) {
			showParameter.setF7Style(3);
			showParameter.setCustomParam("isOnlyShowExternalUser", true);
		}
	}
}
