/*
 * Manages the privacy statement template list and the public parameter privacy_country_switch,
 * which turns country/region matching on and off. preOpenForm refuses the form to users who are
 * not admins. afterCreateNewData reads the switch through the privacy statement service, saves it
 * as false the first time it has no value, and relabels the enable_match_country button when the
 * switch is on. After the enable_match_country operation succeeds, a switch that is on is turned
 * off at once. A switch that is off is turned on only after a Yes answer in a confirmation dialog,
 * handled by confirmCallBack. Each change saves the parameter, swaps the button text and shows a
 * success notice.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.IPrivacyStatementService;
import kd.bos.portal.service.impl.PrivacyStatementServiceImpl;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PrivacyStatementTplListPlugin extends AbstractListPlugin {
	private static final Log log = LogFactory.getLog(PrivacyStatementTplListPlugin.class);
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	private static final String ENABLE_MATCH_COUNTRY = "enable_match_country";

	public static final String CONFIRM_CALLBACK = "confirm_callback";
	private IPrivacyStatementService privacyStatementService = new PrivacyStatementServiceImpl();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The switch itself is toggled in afterDoOperation, once the enable_match_country
		// operation has completed.
		this.addItemClickListeners(ENABLE_MATCH_COUNTRY);
	}

	// 初始化国家地区校验开关
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Optional<Boolean> countrySwitchOp = privacyStatementService.isCountrySwitchOpen();

		// 查询结果为空
		if (!countrySwitchOp.isPresent()) {
			// With no stored value, the switch is saved as off and the button text is left
			// unchanged.
			insertData();
			return;
		}

		// 查询到数据
		Boolean countrySwitch = countrySwitchOp.get();

		if (countrySwitch) {
			// 若开关为开启则需要更改按钮的文案
			changeButtonTextToClose();
		}

	}

	/**
	 * 后操作，开启关闭国家地区校验逻辑
	 *
	 * @param evt
	 */
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		final String opKey = evt.getOperateKey();

		final OperationResult opResult = evt.getOperationResult();
		// A failed operation leaves the switch untouched; a null result counts as success and
		// still reaches the switch handling.
		if (opResult != null && !opResult.isSuccess()) {
			return;
		}
		switch (opKey) {
		case ENABLE_MATCH_COUNTRY:
			openOrCloseSwitch();
			break;
		default:
			break;
		}
	}

	/**
	 * 根据国家地区校验逻辑开关的状态进行开启或者关闭
	 */
	private void openOrCloseSwitch() {

		Optional<Boolean> countrySwitchOp = privacyStatementService.isCountrySwitchOpen();
		// If the parameter has no value here, nothing is saved or changed and only a log line is
		// written.
		if (!countrySwitchOp.isPresent()) {
			log.info("PrivacyStatementTplListPlugin openOrCloseSwitch countrySwitch is null");
			return;
		}
		Boolean countrySwitch = countrySwitchOp.get();
		// Turning off happens at once. Turning on waits for confirmCallBack, so the user first
		// sees the dialog describing how statements are matched by country once it is on.
		if (countrySwitch) {
			// 原本是开启的状态，需要关闭
			closeSwitch();
		} else {
			// 原本是关闭的状态，需要开启
			popUpConfirmationDialogs();
		}
	}

	/**
	 * 关闭开关
	 */
	private void closeSwitch() {

		// 更新开关为关闭
		updateSwitchToClose();

		// 更改按钮名称
		changeButtonTextToOpen();

		// 提示关闭成功
		popUpCloseSuccessToast();
	}

	/**
	 * 弹出关闭成功提示
	 */
	private void popUpCloseSuccessToast() {
		this.getView().showSuccessNotification(
				ResManager.loadKDString("关闭成功。", "PrivacyStatementTplListPlugin_4", BOS_PORTAL_PLUGIN));
	}

	/**
	 * 弹出开启成功提示
	 */
	private void popUpOpenSuccessToast() {
		this.getView().showSuccessNotification(
				ResManager.loadKDString("开启成功。", "PrivacyStatementTplListPlugin_5", BOS_PORTAL_PLUGIN));
	}

	/**
	 * 改按钮名称为开启
	 */
	private void changeButtonTextToOpen() {
		Map<String, Object> buttonPropMap = new HashMap<>();
		buttonPropMap.put("text", ResManager.getLocaleString("开启国家地区校验",
				"PrivacyStatementTplListPlugin_2", BOS_PORTAL_PLUGIN));
		// Only the text property of the enable_match_country control is replaced.
		this.getView().updateControlMetadata("enable_match_country", buttonPropMap);
	}

	/**
	 * 确认弹窗
	 */
	private void popUpConfirmationDialogs() {
		// The CONFIRM_CALLBACK id passed to the listener is the id that confirmCallBack checks
		// before opening the switch.
		this.getView().showConfirm(ResManager.loadKDString("开启后，人员国家地区为空时，签署国家地区为空的隐私声明；"
						+ "人员国家地区不为空时，签署相同国家地区的隐私声明。确定开启国家地区校验吗？",
				"PrivacyStatementTplListPlugin_1", BOS_PORTAL_PLUGIN), MessageBoxOptions.YesNo,
				new ConfirmCallBackListener(CONFIRM_CALLBACK, this));
	}

	/**
	 * 将开关更新为开启
	 */
	private void updateSwitchToOpen() {
		Map<String, Object> switchMap = new HashMap<>();
		// The parameter is saved as a one-entry map through savePublicParameter, as in
		// updateSwitchToClose and insertData, which differ from this method only in the value
		// saved.
		switchMap.put("privacy_country_switch", true);
		SystemParamServiceHelper.savePublicParameter(switchMap);
	}

	/**
	 * 将开关更新为关闭
	 */
	private void updateSwitchToClose() {
		Map<String, Object> switchMap = new HashMap<>();
		switchMap.put("privacy_country_switch", false);
		SystemParamServiceHelper.savePublicParameter(switchMap);
	}

	private String getEnableMatchCountrySql() {
		return "select fparam_value from T_BAS_DEFAULT_PARAMS where fparam_key = 'enableMatchCountry'";
	}

	/**
	 * 第一次使用时保存一条关闭的开关参数
	 */
	private void insertData() {
		Map<String, Object> switchMap = new HashMap<>();
		switchMap.put("privacy_country_switch", false);
		SystemParamServiceHelper.savePublicParameter(switchMap);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		String entityId = this.getView().getEntityId();
		// 覆盖f7的过滤条件，使其只能看到状态为B或C且已启用的隐私声明模板
		if ("bos_listf7".equals(entityId)) {
			List<QFilter> filters = e.getQFilters();
			QFilter statusFilter = new QFilter("status", "in", Arrays.asList("B", "C"));
			QFilter enableFilter = new QFilter("enable", "=", "1");
			filters.add(statusFilter);
			filters.add(enableFilter);
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 是否管理员
		boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
		if (!isAdmin) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("仅管理员可使用此功能。", "PrivacyStatementTplListPlugin_0", BOS_PORTAL_PLUGIN));
		}
	}

	/**
	 * 确认弹窗回传回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		// Both the callback id and a Yes answer are required, so any other answer leaves the
		// switch off.
		if (CONFIRM_CALLBACK.equals(callBackId) && event.getResult().equals(MessageBoxResult.Yes)) {
			openSwitch();
		}

	}

	/**
	 * 开启开关
	 */
	private void openSwitch() {
		// 更新开关为开启
		updateSwitchToOpen();
		// 更改按钮名称
		changeButtonTextToClose();
		// 提示开启成功
		popUpOpenSuccessToast();
	}

	/**
	 * 改按钮名称为关闭
	 */
	private void changeButtonTextToClose() {
		Map<String, Object> buttonPropMap = new HashMap<>();
		buttonPropMap.put("text", ResManager.getLocaleString("关闭国家地区校验",
				"PrivacyStatementTplListPlugin_3", BOS_PORTAL_PLUGIN));
		this.getView().updateControlMetadata("enable_match_country", buttonPropMap);

	}

}
