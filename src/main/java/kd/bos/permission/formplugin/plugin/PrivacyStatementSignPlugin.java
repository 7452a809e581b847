/*
 * Lists privacy statement signing records for administrators and opens either the detail or the
 * history of one selected row. setFilter limits rows to the users in the current user's admin or
 * charge scope, unless that scope covers all users. Clicks on the tbmain toolbar go through
 * itemClick to showForm or showHistory. Both first call selectOneRow, which reloads the single
 * selected record, and both show a tip instead when zero or several rows are selected. showHistory
 * sends a JSON filterParams map to the userprivacystmthistory list, and showForm sends a JSON data
 * map to the privacystmtsignpage form.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 管理员查看隐私声明签署情况，按管理员身份过滤人员
 */
public class PrivacyStatementSignPlugin extends AbstractListPlugin {

	private static final Log logger = LogFactory.getLog(PrivacyStatementSignPlugin.class);
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	private static final String KEY_MAINBAR = "tbmain";

	public void chat(ChatEvent e) {
		e.setCancel(true);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(KEY_MAINBAR);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		addUserFilter(filters);
	}

	private void addUserFilter(List<QFilter> filters) {
		RequestContext context = RequestContext.get();
		Long userId = Long.parseLong(context.getUserId());
		// 查看当前用户是否为管理员或负责人
		UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
		// 若非超管及三员/负责人
		if (!userScopeResult.isAllUser()) {
			List<Long> userIds = userScopeResult.getUserIDs();
			// The current user is added to the scope's id list, so their own signing records stay
			// visible next to those of the users they manage.
			userIds.add(userId);
			QFilter userFilter = new QFilter("user", "in", userIds);
			filters.add(userFilter);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "tbldetail":
			this.showForm();
			break;
		// 签署记录
		case "tblhistory":
			this.showHistory();
		}
	}

	private void showHistory() {
		// 获取行
		DynamicObject dynamicObject = null;
		try {
			// selectOneRow signals a wrong row count by throwing KDException; catching it here
			// shows its message as a tip and returns before any form is opened.
			dynamicObject = selectOneRow();
		} catch (Exception e) {
			logger.info("selectOneRow", e);
			this.getView().showTipNotification(e.getMessage());
			return;
		}

		DynamicObject privacystmt = dynamicObject.getDynamicObject("privacystmt");
		ListShowParameter lsp = ShowFormHelper.createShowListForm("userprivacystmthistory", false);
		lsp.getOpenStyle().setShowType(ShowType.Modal);

		// 设置人员id和表单编码
		DynamicObject user = dynamicObject.getDynamicObject("user");
		if (user == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("用户不存在。", "PrivacyStatementSignPlugin_2", BOS_PORTAL_PLUGIN));
			return;
		}
		Object userId = user.get("id");
		// The keys userId and form must match the keys the history list plugin reads back. form is
		// left out when the statement has no form, so that list falls back to its usescope filter.
		Map<String, Object> filterMap = new HashMap<>();
		filterMap.put("userId", userId);
		DynamicObject formObject = privacystmt.getDynamicObject("form");
		if (!ObjectUtils.isEmpty(formObject)) {
			Object formid = formObject.get("number");
			filterMap.put("form", formid);
		}
		lsp.setCustomParam("filterParams", SerializationUtils.toJsonString(filterMap));
		this.getView().showForm(lsp);
	}

	private DynamicObject selectOneRow() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// With two rows selected the size is 2 and the "only one row" message is used; with none,
		// the "please select" message is used.
		if (selectedRows.size() != 1) {
			String message = selectedRows.size() > 1
					? ResManager.loadKDString("只能选择一行数据。", "PrivacyStatementSignPlugin_0", BOS_PORTAL_PLUGIN)
					: ResManager.loadKDString("请选择要执行的数据。", "PrivacyStatementSignPlugin_1", BOS_PORTAL_PLUGIN);
			throw new KDException(new ErrorCode("sys.perm.selectOneRowError", message), new Object[0]);
		}
		ListSelectedRow listSelectedRow = selectedRows.get(0);
		// The primary key is cast to long, so it is expected to be numeric. The full record is
		// then loaded by the entity type of the bill form this list was opened for, which gives
		// access to its privacystmt and user references.
		long id = (long) listSelectedRow.getPrimaryKeyValue();
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String entity = listShowParameter.getBillFormId();
		String entityName = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
		return BusinessDataServiceHelper.loadSingle(id, entityName);
	}

	private void showForm() {
		// 获取行
		DynamicObject dynamicObject = null;
		try {
			dynamicObject = selectOneRow();
		} catch (Exception e) {
			logger.info("selectOneRow", e);
			this.getView().showTipNotification(e.getMessage());
			return;
		}

		DynamicObject privacystmt = dynamicObject.getDynamicObject("privacystmt");
		String pkid = privacystmt.getString("id");
		// The statement referenced by the record is loaded again from the privacystatement entity,
		// and content_tag and form are read from that loaded object.
		privacystmt = BusinessDataServiceHelper.loadSingle(pkid, "privacystatement");
		String content = privacystmt.getString("content_tag");
		DynamicObject formObject = privacystmt.getDynamicObject("form");
		// formid defaults to an empty string, so the toString call below still works when the
		// statement has no form.
		Object formid = "";
		if (!ObjectUtils.isEmpty(formObject)) {
			formid = formObject.get("number");
		}
		// 获取人员id
		DynamicObject user = dynamicObject.getDynamicObject("user");
		String userId = null;
		if (user != null) {
			userId = user.getString("id");
		}
		String isagree = dynamicObject.getString("isagree");

		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("privacystmtsignpage");
		fsp.getOpenStyle().setShowType(ShowType.Modal);// 注意要设置Modal
		Map<String, String> data = new HashMap<>();
		data.put("pkid", pkid);
		data.put("content", content);
		data.put("formid", formid.toString());
		data.put("location", "searchPage");
		data.put("isagree", isagree);
		data.put("userid", userId);
		// All values go to the sign page as one JSON string under the data key; userid is null
		// when the record has no user.
		fsp.setCustomParam("data", SerializationUtils.toJsonString(data));
		this.getView().showForm(fsp);// 在详情页显示
	}

}
