/*
 * Binds the current ERP user to a cloud platform account through a phone or email verification
 * code. On new data it reads cloud settings from default parameters and then either keeps the
 * consent step or shows a scan-code tab with a QR code. Clicks then move through the tabs and send
 * a code, which is guarded by a resend window and a daily quota kept in a login cache. The code is
 * then traded for a bind code, and the bind code binds the account, whose returned uid and
 * identity are saved for the user. Two countdown controls hide their send button while a code is
 * valid and restore it when the count ends.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.cloudplatform.model.CloudPlatformConfigInfo;
import kd.bos.login.cloudplatform.model.CloudPlatformResult;
import kd.bos.login.cloudplatform.utils.CloudPlatformUtils;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.utils.sms.LoginMessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.util.PhoneValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.DisCardUtil;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

public class BindingCloudAccountPlugin extends AbstractFormPlugin {

	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	/**
	 * Shared by every send and verification on this form. It holds the resend marker, the daily
	 * send counter, the failed-verify counter and the cached create-app id, keyed by the phone or
	 * email text as typed.
	 */
	private LoginCacheService cache = new LoginCacheService("BindingCloudAccount");

	private static final String GETCODETIMES = "getcodetimes";

	/**
	 * Suffix for the failed-verification counter key, always built through getVerifyTimeKey.
	 */
	private static final String VERIFY_TIMES = "verifyTimes";

	/**
	 * Each send button pairs with a countdown control and two labels. startCountDown hides the
	 * button and shows the rest, and the countdown end listener reverses that.
	 */
	private static final String SENDPHONECODE = "sendphonecode";

	private static final String PHONECOUNTOWNAP = "phonecountdownap";

	private static final String PHONELABELAP = "phonelabelap";

	private static final String PHONESECONDLABEL = "phonesecondlabel";

	private static final String SENDEMAILCODE = "sendemailcode";

	private static final String EMAILCOUNTOWNAP = "emailcountdownap";

	private static final String EMAILLABELAP = "emaillabelap";

	private static final String EMAILSECONDLABEL = "emailsecondlabel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these controls reach click. The countdown controls get their own listener below.
		addClickListeners("useragreement", "privacy", "btnbindaccount", "sendphonecode", "sendemailcode", "btnbinding", "btniknow");

		addCountDownListener(SENDPHONECODE, PHONECOUNTOWNAP, PHONELABELAP, PHONESECONDLABEL);

		addCountDownListener(SENDEMAILCODE, EMAILCOUNTOWNAP, EMAILLABELAP, EMAILSECONDLABEL);
	}

	/**
	 * Registered once per countdown, so the end event restores exactly the button, countdown and
	 * labels that startCountDown changed for the same channel.
	 */
	private void addCountDownListener(String btnKey, String countdownap, String... lableap) {
		CountDown phoneNewCountDown = getControl(countdownap);
		phoneNewCountDown.addCountDownListener(new CountDownListener() {
			@Override
			public void onCountDownEnd(CountDownEvent evt) {
				getView().setVisible(Boolean.TRUE, btnKey);
				getView().setVisible(Boolean.FALSE, countdownap);
				for (String s : lableap) {
					getView().setVisible(Boolean.FALSE, s);
				}
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Any failure while reading config or contacting the platform is swallowed, so the form
		// still opens, just without the caption change or QR code.
		try {
			//连接云平台
			String config = DefaultParameterService.getDefaultValueByKey("cloud_customer_service_config");
			// Without the customer-service config, neither branch below runs and the form keeps
			// its default tab and caption.
			if (StringUtils.isBlank(config)) {
				return;
			}
			Map<String, String> configData = (Map<String, String>) JSONUtils.cast(config, HashMap.class);
			CloudPlatformConfigInfo cloudPlatformConfigInfo = new CloudPlatformConfigInfo();
			cloudPlatformConfigInfo.setServiceUrl(configData.get("serviceUrl"));
			//取seedid/seedStr
			config = DefaultParameterService.getDefaultValueByKey("login_sms_app_config");
			if (StringUtils.isBlank(config)) {
				return;
			}
			configData = (Map<String, String>) JSONUtils.cast(config, HashMap.class);
			cloudPlatformConfigInfo.setSeedId(configData.get("seed_app"));
			cloudPlatformConfigInfo.setSeedStr(configData.get("seed_app_str"));
			cloudPlatformConfigInfo.setUrl(DefaultParameterService.getDefaultValueByKey("cloud_platform_mcapi_url"));

			// When the network check passes, the caption changes and the bind button stays
			// disabled until the agreement checkbox is ticked (see propertyChanged). When the
			// check throws, the scan-code tab is shown with a QR code built from wrapData.
			if (checkInternet(cloudPlatformConfigInfo)) {
				getView().getFormShowParameter().setCaption(
						ResManager.loadKDString("授权提醒", "BindingCloudAccountPlugin_0", BOS_PORTAL_PLUGIN));
				getView().setEnable(false,"btnbindaccount");
			} else {
				showTab("scancodetab");
				QRCode code = (QRCode) getView().getControl("qrcodeap");
				Map<String, Object> body = wrapData(cloudPlatformConfigInfo);
				code.setUrl(CloudPlatformUtils.createQRcode(cloudPlatformConfigInfo, body));
			}
		} catch (Exception ex) {
			DisCardUtil.discard();
		}
	}

	/**
	 * Reachability is judged only by whether checkNetWork throws: any exception gives false,
	 * otherwise true.
	 */
	private boolean checkInternet(CloudPlatformConfigInfo cloudPlatformConfigInfo) {
		try {
			CloudPlatformUtils.checkNetWork(cloudPlatformConfigInfo, "1398075987678");
		} catch (Exception e) {
			DisCardUtil.discard();
			return false;
		}

		return true;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The key of the clicked control picks the action. Keys without a case here do nothing.
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
			case "useragreement":
				getView().openUrl("https://account.example/privacy?id=3515726087781072896");
				break;
			case "privacy":
				getView().openUrl("https://account.example/privacy?id=3515729708820185088");
				break;
			case "btnbindaccount":
				// Moves from the consent tab to the verify tab and renames the form.
				showTab("verifytab");
				getView().setFormTitle(new LocaleString(ResManager.loadKDString("绑定云账号", "BindingCloudAccountPlugin_1", BOS_PORTAL_PLUGIN)));
				break;
			case "sendphonecode":
				sendPhoneCode();
				break;
			case "sendemailcode":
				sendEmailCode();
				break;
			case "btnbinding":
				//绑定
				bindingCloudAccount();
				break;
		}
	}

	private void sendPhoneCode() {
		try {
			String phone = (String) this.getModel().getValue("phone");
			if (StringUtils.isBlank(phone)) {
				getView().showTipNotification(
						ResManager.loadKDString("请输入手机号。", "BindingCloudAccountPlugin_2", BOS_PORTAL_PLUGIN),
						2000);
				return;
			}

			// Validation runs before sendMessage, so a malformed number never reaches the daily
			// quota counter.
			PhoneValidator phoneValidator = new PhoneValidator(phone, false);
			String errorMsg = phoneValidator.getErrorMsg();
			if (StringUtils.isNotEmpty(errorMsg)) {
				getView().showTipNotification(
						ResManager.loadKDString("请输入正确的手机号格式", "PersonInformationPlugin_90", BOS_PORTAL_PLUGIN),
						2000);
				return;
			}

			//发送短信验证码
			if (sendMessage(phone)) {
				getView().showSuccessNotification(
						ResManager.loadKDString("发送成功。", "BindingCloudAccountPlugin_4", BOS_PORTAL_PLUGIN),
						2000);
				startCountDown(SENDPHONECODE, PHONECOUNTOWNAP, PHONELABELAP, PHONESECONDLABEL);
			}

		} catch (Exception e) {
			// Exceptions from the platform calls, including those thrown by
			// createAppSecretByCloudPlatform with the platform message, surface as a tip.
			getView().showTipNotification(e.getMessage(), 2000);
		}
	}

	private void sendEmailCode() {
		try {
			String email = (String) this.getModel().getValue("email");
			if (StringUtils.isBlank(email)) {
				getView().showTipNotification(
						ResManager.loadKDString("请输入邮箱账号。", "BindingCloudAccountPlugin_3", BOS_PORTAL_PLUGIN),
						2000);
				return;
			}
			// Uses the platform's own email format check, not the commons-lang StringUtils
			// imported above.
			boolean isEmail = kd.bos.dataentity.utils.StringUtils.isEmail(email);
			if (!isEmail) {
				getView().showTipNotification(
						ResManager.loadKDString("请输入正确的邮箱格式。", "PersonInformationPlugin_101", BOS_PORTAL_PLUGIN),
						2000);
				return;
			}
			//发送邮件验证码
			if (sendMessage(email)) {
				getView().showSuccessNotification(
						ResManager.loadKDString("发送成功。", "BindingCloudAccountPlugin_4", BOS_PORTAL_PLUGIN),
						2000);
				startCountDown(SENDEMAILCODE, EMAILCOUNTOWNAP, EMAILLABELAP, EMAILSECONDLABEL);
			}
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage(), 2000);
		}

	}

	/**
	 * The countdown length is the message timeout minus one second spent on sending, e.g. a 60
	 * second timeout shows 59.
	 */
	private void startCountDown(String btnKey, String countdownap, String... lableap) {
		CountDown countDown = getControl(countdownap);
		Account correctAccount = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), RequestContext.get().getTenantId());
		//获取验证码有效期，发送过程会花费1秒钟
		int msgTimeout = LoginMessageUtils.getMsgTimeout(correctAccount);
		countDown.setDuration(msgTimeout - 1);

		getView().setVisible(Boolean.FALSE, btnKey);
		getView().setVisible(Boolean.TRUE, countdownap);
		for (String s : lableap) {
			getView().setVisible(Boolean.TRUE, s);
		}
	}

	/**
	 * All tab switches go through the single tab container tabap.
	 */
	private void showTab(String key) {
		Tab tab = getControl("tabap");
		tab.activeTab(key);
	}

	/**
	 * 发送验证码
	 *
	 * @param phoneOrEmail
	 * @throws InterruptedException
	 */
	private boolean sendMessage(String phoneOrEmail) throws Exception, InterruptedException {
		// Applies two guards before sending: a resend block lasting msgTimeout seconds, and at
		// most ten sends per phone or email until the next midnight.
		Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		//获取验证码有效期
		int msgTimeout = LoginMessageUtils.getMsgTimeout(account);
		//验证码缓存key
		String sendCodeKey = "sendcode_" + phoneOrEmail;
		//检查是否已发送，在有效时间内不再发送
		String codeCache = cache.get(sendCodeKey);
		// The resend marker is written only after a successful send, so a failed send can be
		// retried at once.
		if (StringUtils.isNotBlank(codeCache)) {
			getView().showTipNotification(String.format(
							ResManager.loadKDString("%s秒内不能重复发送验证码。", "BindingCloudAccountPlugin_5", BOS_PORTAL_PLUGIN),
							msgTimeout),
					2000);
			return false;
		}

		//校验每日发送验证码次数
		String limitTimeCacheKey = phoneOrEmail + GETCODETIMES;
		String total = cache.get(limitTimeCacheKey);
		// A missing counter means no send yet today. A stored 9 becomes 10 and is allowed; a
		// stored 10 is refused.
		int totalCount = 0;
		if (total != null) {
			totalCount = Integer.parseInt(total);
			int limitTimes = 10;
			if (totalCount >= limitTimes) {
				getView().showTipNotification(
						ResManager.loadKDString("超过每日发送验证码次数限制。", "BindingCloudAccountPlugin_6", BOS_PORTAL_PLUGIN),
						2000);
				return false;
			}
		}
		// The counter is raised before the platform call, so failed or throwing sends still use up
		// the quota. Its TTL ends at the next midnight.
		totalCount++;
		cache.put(limitTimeCacheKey, String.valueOf(totalCount), getSecondsNextDay());
		// A new send clears the failed-verification count, giving the user fresh attempts on the
		// new code.
		cache.remove(getVerifyTimeKey(phoneOrEmail));

		boolean result = doSendMessage(phoneOrEmail);

		if (result) {
			// The marker's TTL equals the code timeout, which matches the seconds shown in the
			// refusal tip above.
			cache.put(sendCodeKey, "true", msgTimeout);
		}

		return result;
	}

	/**
	 * sendMessage and verifyCode both build this key from the raw phone or email text, so resets
	 * and counts hit the same entry.
	 */
	private String getVerifyTimeKey(String key) {
		return key + VERIFY_TIMES;
	}

	/**
	 * 获取当前时间到第二天凌晨的秒数。
	 *
	 * @return
	 */
	private int getSecondsNextDay() {
		// Moves to tomorrow at 00:00:00.000 local time and subtracts now. At 23:00:00 the result
		// is 3600; just after midnight it is close to 86400.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Integer division drops the partial second.
		long seconds = (cal.getTimeInMillis() - System.currentTimeMillis()) / 1000;
		return (int) seconds;
	}

	private boolean doSendMessage(String phoneOrEmail) throws Exception, InterruptedException {
		// The radio picks the channel. '1' builds a phone body from the phone field, with country
		// code 86 and the part after any dash. '2' builds an email body from the email field. Any
		// other value sends only the type.
		String accountType = (String) this.getModel().getValue("accounttyperadio");
		Map<String, Object> body = new HashMap<>(8);
		body.put("type", "ERP_ACCOUNT_BIND");
		if ("1".equals(accountType)) {
			String phone = (String) this.getModel().getValue("phone");
			body.put("infoType", "PHONE");
			body.put("ccode", "86");
			body.put("phone", getPhone(phone));
		} else if ("2".equals(accountType)) {
			String email = (String) this.getModel().getValue("email");
			body.put("infoType", "EMAIL");
			body.put("email", email);
		}
		//连接云平台
		String config = DefaultParameterService.getDefaultValueByKey("cloud_customer_service_config");
		if (StringUtils.isBlank(config)) {
			return false;
		}
		Map<String, String> configData = (Map<String, String>) JSONUtils.cast(config, HashMap.class);
		CloudPlatformConfigInfo cloudPlatformConfigInfo = new CloudPlatformConfigInfo();
		cloudPlatformConfigInfo.setServiceId(configData.get("serviceId"));
		cloudPlatformConfigInfo.setAppId(configData.get("app"));
		cloudPlatformConfigInfo.setAppStr(configData.get("app_str"));
		// If app credentials have never been stored, they are created on the platform and
		// persisted, so later sends skip this step.
		if (!configData.containsKey("app") || !configData.containsKey("app_str")) {
			cloudPlatformConfigInfo.setUrl(DefaultParameterService.getDefaultValueByKey("cloud_platform_mcapi_url"));
			cloudPlatformConfigInfo = createAppSecretByCloudPlatform(cloudPlatformConfigInfo);
		}
		// Set after the possible credential fetch, which does not set the service URL itself.
		cloudPlatformConfigInfo.setServiceUrl(configData.get("serviceUrl"));
		//调用云平台接口
		CloudPlatformResult cloudPlatformResult = CloudPlatformUtils.sendVcodeByCloudPlatform(cloudPlatformConfigInfo,
				body);
		return cloudPlatformResult.isSuccess();
	}

	/**
	 * Only a full success from verifyCode switches to the success tab. Otherwise the user stays on
	 * the verify tab, with a tip from verifyCode or from the caught exception.
	 */
	private void bindingCloudAccount() {
		try {
			boolean result = verifyCode();
			if (result) {
				showTab("bindsuccesstab");
				String value = "";
				String accountType = (String) this.getModel().getValue("accounttyperadio");
				// The bound account shown is the phone for '1', and the email for any other value.
				if ("1".equals(accountType)) {
					value = this.getModel().getValue("phone") + "";
				} else {
					value = this.getModel().getValue("email") + "";
				}

				Label label = (Label) getView().getControl("successtips");
				// The text has two positional slots: the current user name and the bound phone or
				// email.
				label.setText(ResManager.loadKDString("您的账号（%1$s）已经绑定云账号（%2$s），您可在产品端访问相关云服务。",
						"BindingCloudAccountPlugin_10", BOS_PORTAL_PLUGIN, RequestContext.get().getUserName(), value));
			}
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage(), 2000);
		}
	}

	/**
	 * Runs a two-step exchange: the code is traded for a bind code, then the bind code binds the
	 * account. The relation is saved, and true returned, only when both calls succeed.
	 */
	private boolean verifyCode() throws Exception, InterruptedException {
		String code = "";
		String value = "";
		String accountType = (String) this.getModel().getValue("accounttyperadio");
		Map<String, Object> body = new HashMap<>(8);
		if ("1".equals(accountType)) {
			value = (String) this.getModel().getValue("phone");
			if (StringUtils.isBlank(value)) {
				getView().showTipNotification(
						ResManager.loadKDString("请输入手机号。", "BindingCloudAccountPlugin_2", BOS_PORTAL_PLUGIN),
						2000);
				return false;
			}
			code = (String) this.getModel().getValue("verifyphonecode");
			body.put("phone", getPhone(value));
			// The phone is sent without any prefix before a dash, plus country code 86, matching
			// the body used when the code was sent.
			body.put("ccode", "86");
		} else if ("2".equals(accountType)) {
			value = (String) this.getModel().getValue("email");
			if (StringUtils.isBlank(value)) {
				getView().showTipNotification(
						ResManager.loadKDString("请输入邮箱账号。", "BindingCloudAccountPlugin_3", BOS_PORTAL_PLUGIN),
						2000);
				return false;
			}
			code = (String) this.getModel().getValue("verifyemailcode");
			body.put("email", value);
		}
		// Also reached when the radio is neither '1' nor '2', since code then stays empty.
		if (StringUtils.isBlank(code)) {
			getView().showTipNotification(
					ResManager.loadKDString("请输入验证码。", "BindingCloudAccountPlugin_7", BOS_PORTAL_PLUGIN));
			return false;
		}

		//校验验证码错误次数
		int totalTimes = 0;
		String times = cache.get(getVerifyTimeKey(value));
		if (times != null) {
			totalTimes = Integer.parseInt(times);
			int limitTime = 3;
			if (totalTimes >= limitTime) {
				getView().showTipNotification(
						ResManager.loadKDString("验证码不正确，请重新发送验证码。", "BindingCloudAccountPlugin_9", BOS_PORTAL_PLUGIN),
						2000);
				return false;
			}
		}

		//连接云平台
		String config = DefaultParameterService.getDefaultValueByKey("cloud_customer_service_config");
		if (StringUtils.isBlank(config)) {
			return false;
		}
		Map<String, String> configData = (Map<String, String>) JSONUtils.cast(config, HashMap.class);
		CloudPlatformConfigInfo cloudPlatformConfigInfo = new CloudPlatformConfigInfo();
		cloudPlatformConfigInfo.setAppId(configData.get("app"));
		cloudPlatformConfigInfo.setAppStr(configData.get("app_str"));
		cloudPlatformConfigInfo.setServiceUrl(configData.get("serviceUrl"));

		//调用云平台接口获取bindcode
		body.put("dc", RequestContext.get().getAccountId());
		Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
		// Without license product info no bind is requested, and false is returned with no tip.
		if (productInfo == null) {
			return false;
		}
		body.put("code", productInfo.get("productNo"));
		body.put("erpId", RequestContext.get().getCurrUserId());
		body.put("erpAccount", RequestContext.get().getUserName());
		body.put("username", RequestContext.get().getUserName());
		body.put("vcode", code);
		CloudPlatformResult cloudPlatformResult = CloudPlatformUtils.getBindCodeByCloudPlatform(cloudPlatformConfigInfo,
				body);
		// A rejected bind-code request counts as a wrong code. This counter has no TTL and is
		// cleared only by a new send or a later success.
		if (!cloudPlatformResult.isSuccess()) {
			totalTimes++;
			cache.put(getVerifyTimeKey(value), totalTimes + "");
			getView().showTipNotification(
					ResManager.loadKDString("验证码不正确。", "BindingCloudAccountPlugin_8", BOS_PORTAL_PLUGIN));
			return false;
		} else {
			cache.remove(getVerifyTimeKey(value));
		}
		//保存返回的用户加密信息uid，identity到数据库
		Object data = cloudPlatformResult.getData();
		Map<String, String> result = new HashMap<>(8);
		if (data != null) {
			result = (Map<String, String>) JSONUtils.cast(data.toString(), HashMap.class);
			body.put("bindCode", result.get("bindCode"));
			//绑定账号
			cloudPlatformResult = CloudPlatformUtils.bindCloudAccountByCloudPlatform(cloudPlatformConfigInfo, body);
			if (cloudPlatformResult.isSuccess()) {
				data = cloudPlatformResult.getData();
				result = (Map<String, String>) JSONUtils.cast(data.toString(), HashMap.class);
				// Saving happens only after the bind call succeeds, using the uid and identity
				// from its data.
				saveCloudUserRelation(result, value);
			}
			return cloudPlatformResult.isSuccess();
		}
		// A successful bind-code call without data counts as failure.
		return false;
	}

	/**
	 * Keeps one relation row per current user: the first existing row is overwritten, otherwise a
	 * new one is created.
	 */
	private void saveCloudUserRelation(Map<String, String> result, String value) {
		List<QFilter> qFilterList = new ArrayList<>(8);
		qFilterList.add(new QFilter("user", "=", RequestContext.get().getCurrUserId()));
		DynamicObject[] array = BusinessDataServiceHelper.load("bos_cloud_user_relation",
				"user,uid,identity,registeraccount",
				qFilterList.toArray(new QFilter[qFilterList.size()]));
		DynamicObject data = BusinessDataServiceHelper.newDynamicObject("bos_cloud_user_relation");
		if (array != null && array.length > 0) {
			data = array[0];
		}
		data.set("user", RequestContext.get().getCurrUserId());
		data.set("uid", result.get("uid"));
		data.set("identity", result.get("identity"));
		data.set("registeraccount", value);
		SaveServiceHelper.save(new DynamicObject[]{data});
		//记录到用户设置云UID
		DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
		if (StringUtils.isNumeric(result.get("uid"))) {
			user.set("fuid", Long.parseLong(result.get("uid")));
			SaveServiceHelper.update(new DynamicObject[]{user});
		}
	}

	/**
	 * Keeps the part after the first dash, e.g. '86-12345' gives '12345'. A value with no dash, or
	 * only a trailing one like '86-', is returned unchanged.
	 */
	private static String getPhone(String phone) {
		if (StringUtils.isNotBlank(phone) && phone.contains("-") && (phone.split("-").length > 1)) {
			return phone.split("-")[1];
		}
		return phone;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the agreement checkbox is handled. Ticking it enables the bind button; unticking or
		// clearing it disables the button.
		String fieldKey = e.getProperty().getName();
		if (StringUtils.equals("checkboxfield", fieldKey)) {
			Object flag = this.getModel().getValue("checkboxfield");
			if (flag != null && Boolean.parseBoolean(flag.toString())) {
				getView().setEnable(true, "btnbindaccount");
			} else {
				getView().setEnable(false, "btnbindaccount");
			}
		}
	}

	/**
	 * Obtains app credentials in three steps: reuse or create an app id, fetch its secret, then
	 * decrypt the secret with the seed string. It writes app, app_str and prodInstCode back into
	 * the customer-service config, and throws with the platform's message on failure.
	 */
	private CloudPlatformConfigInfo createAppSecretByCloudPlatform(CloudPlatformConfigInfo cloudPlatformConfigInfo)
			throws Exception, InterruptedException {
		//获取产品信息
		Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
		List<Map<String, String>> list = new ArrayList<>(8);
		// Without product info the config comes back without app credentials, and the send
		// proceeds with them unset.
		if (productInfo == null) {
			return cloudPlatformConfigInfo;
		}
		list.add(productInfo);

		// The created app id is cached for ten minutes, so repeated sends in that window skip
		// creation.
		String createAppId = cache.get("x-acgw-create-appid_sales");
		CloudPlatformResult cloudPlatformResult = new CloudPlatformResult();
		cloudPlatformConfigInfo.setUrl(DefaultParameterService.getDefaultValueByKey("cloud_platform_mcapi_url"));
		String config = DefaultParameterService.getDefaultValueByKey("login_sms_app_config");
		if (StringUtils.isNotBlank(config)) {
			Map<String, Object> map = (Map<String, Object>) JSONUtils.cast(config, HashMap.class);
			// Concatenating with an empty string turns a missing key into the text 'null'.
			cloudPlatformConfigInfo.setSeedId(map.get("seed_app") + "");
			cloudPlatformConfigInfo.setSeedStr(map.get("seed_app_str") + "");
		}
		//若无缓存则需要获取,先创建appId
		if (StringUtils.isBlank(createAppId)) {
			cloudPlatformResult = CloudPlatformUtils.createAppSecretByCloudPlatform(cloudPlatformConfigInfo, list);
			if (!cloudPlatformResult.isSuccess()) {
				throw new Exception(cloudPlatformResult.getMessage());
			}
			// A newly created id is cached, then the thread waits three seconds before requesting
			// the secret for it.
			createAppId = cloudPlatformResult.getData() + "";
			//放入缓存（ttl设置为10分钟）
			cache.put("x-acgw-create-appid_sales", createAppId, 600);
			//等待3秒后再获取appsecret
			Thread.sleep(3000);
		}
		//上一部获取缓存或者创建appId成功后继续用得到的值获取appsecret
		cloudPlatformResult = CloudPlatformUtils.getAppSecretByCloudPlatform(cloudPlatformConfigInfo, createAppId);
		if (!cloudPlatformResult.isSuccess()) {
			throw new Exception(cloudPlatformResult.getMessage());
		}
		Object data = cloudPlatformResult.getData();
		// With no data, the method returns without setting credentials or updating the config.
		if (data != null) {
			Map<String, String> result = (Map<String, String>) JSONUtils.cast(data.toString(), HashMap.class);
			// The secret arrives encrypted. decryptGCM with the seed string yields the secret
			// stored as appStr.
			String appId = result.get("appId");
			//seed解密secret
			String appSrt = CloudPlatformUtils.decryptGCM(cloudPlatformConfigInfo.getSeedStr(), result.get("appSrt"));
			cloudPlatformConfigInfo.setAppId(appId);
			cloudPlatformConfigInfo.setAppStr(appSrt);
			//更新配置
			Map<String, Object> params = (Map<String, Object>) JSONUtils.cast(
					DefaultParameterService.getDefaultValueByKey("cloud_customer_service_config"), HashMap.class);
			// Persisting these keys lets doSendMessage find app and app_str next time and skip
			// this method.
			params.put("app", appId);
			params.put("app_str", appSrt);
			params.put("prodInstCode", productInfo.get("prodInstCode"));
			DefaultParameterService.updateDefaultParamsConfig(
					AccountUtils.getAccountById(RequestContext.get().getAccountId()),
					"cloud_customer_service_config", JSONUtils.toString(params));
		}
		return cloudPlatformConfigInfo;
	}

	/**
	 * Builds the QR code body with the same identity fields as the bind request. The product code
	 * falls back to UNKNOW when there is no license info, and appId carries the seed id.
	 */
	private Map<String, Object> wrapData(CloudPlatformConfigInfo cloudPlatformConfigInfo) {
		Map<String, Object> body = new HashMap<>(8);
		body.put("dc", RequestContext.get().getAccountId());
		Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
		if (productInfo == null) {
			body.put("code", "UNKNOW");
		} else {
			body.put("code", productInfo.get("productNo"));
		}
		body.put("erpId", RequestContext.get().getCurrUserId());
		body.put("erpAccount", RequestContext.get().getUserName());
		body.put("username", RequestContext.get().getUserName());
		body.put("appId", cloudPlatformConfigInfo.getSeedId());
		return body;
	}
}
