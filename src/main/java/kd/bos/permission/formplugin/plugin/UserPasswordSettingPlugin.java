/*
 * Backs an administrator dialog that sets a new password for the user whose id arrives as the
 * "userId" custom parameter. A click on the set-password button runs setPassword. It checks that
 * the user row exists, validates the two entries for whitespace, non-Latin-1 characters, blankness
 * and equality, and then applies the platform password strategy. On success it stores a salted
 * hash, resets the lock state, clears login caches, ends the user's sessions and writes a portal
 * log entry. Every validation failure reports through field tips or a tip notification and returns
 * before anything is saved.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.form.FieldTip;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.impl.SessionComServiceImpl;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.portal.util.PortalLogUtils;
import kd.bos.portal.util.PswStrategyCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

public class UserPasswordSettingPlugin extends AbstractFormPlugin {

	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	private static final String BUTTON_PWS = "btn_psw";

	private static final String PROPERTY_USERID = "userId";

	private static final String FIELD_NAME = "name";

	private static final String BOS_USER = "bos_user";

	private static final String FIELD_NEWPWS = "newpsw";

	private static final String FIELD_NEWPWSREPEAD = "newpswrepead";

	private static final String BUTTON_CANCEL = "btncancel";

	@Override
	public void afterCreateNewData(EventObject evt) {
		// The id is shown in the name field here and read again on each click. setPassword later
		// parses it with Long.parseLong, so it must be a numeric user id.
		String userId = (String)this.getView().getFormShowParameter().getCustomParam(PROPERTY_USERID);
		this.getModel().setValue(FIELD_NAME, userId);
		// The close button stays hidden until a password is saved, when setPassword swaps it in
		// for the set and cancel buttons.
		this.getView().setVisible(false, new String[]{BUTTON_CLOSE});
	}

	private static final String BUTTON_CLOSE = "btn_close";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BUTTON_PWS,BUTTON_CANCEL,BUTTON_CLOSE);
	}

	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button button = (Button) source;
			String key = button.getKey();
			String userId = (String) this.getView().getFormShowParameter().getCustomParam(PROPERTY_USERID);
			if (BUTTON_PWS.equals(key)) {
				setPassword(userId);
			}
		}
	}

	/**
	 * 设置密码
	 */
	private void setPassword(String userId) {
		// The user is loaded first because both the strategy check and the save work on this
		// entity.
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, BOS_USER);
		StringBuilder sql = new StringBuilder("select fid from t_sec_user_u where fid = ? ");
		// The existence flag lives in a map because the anonymous handler cannot assign a local
		// variable. It starts false and becomes true when t_sec_user_u has any row with this id.
		// If no row is found, the method stops with a notification.
		Map<String, Object> map = new HashMap<>(8);
		map.put("flag", false);
		DB.query(DBRoute.basedata, sql.toString(), new Object[]{ Long.parseLong(userId) }, new ResultSetHandler<Map<String, Object>>() {
			public Map<String, Object> handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					map.put("flag", true);
				}
				return map;
			}
		});
		if(!Boolean.parseBoolean(map.get("flag").toString())){
			this.getView().showTipNotification(ResManager.loadKDString("用户数据异常，请联系管理员。", "UserPasswordSettingPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		Object newpsw = getModel().getValue(FIELD_NEWPWS);
		Object newpswrepead = getModel().getValue(FIELD_NEWPWSREPEAD);
		if(StringUtils.isNotBlank(newpsw)) {
			String pattern = "\\s{1,}";
			String strNewPsw = newpsw.toString();
			// Splitting on whitespace runs catches inner and leading spaces: "ab cd" gives two
			// parts and " ab" gives ["", "ab"]. Java drops trailing empty parts, so "ab " gives
			// one part and is caught by the trim comparison instead.
			String[] split = strNewPsw.split(pattern);
			if(split.length > 1 || !strNewPsw.equals(strNewPsw.trim())) {
				showFieldTips(FIELD_NEWPWS, ResManager.loadKDString("不能含有空格，中文，非法符号。", "UserPasswordSettingPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]), false);
				// Each failure pairs an error tip on the offending field with an empty,
				// success-flagged tip on the other field. This replaces any earlier message shown
				// there.
				showFieldTips(FIELD_NEWPWSREPEAD, "", true);
				return;
			}

			if(isContainChineseChar(strNewPsw)) {
				showFieldTips(FIELD_NEWPWS, ResManager.loadKDString("不能含有空格，中文，非法符号。", "UserPasswordSettingPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]), false);
				showFieldTips(FIELD_NEWPWSREPEAD, "", true);
				return;
			}

			if(!StringUtils.isNotBlank(newpswrepead)) {
				showFieldTips(FIELD_NEWPWSREPEAD, ResManager.loadKDString("请确认密码。", "UserPasswordSettingPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]), false);
				showFieldTips(FIELD_NEWPWS, "", true);
				return;
			}
			if(StringUtils.isNotBlank(newpswrepead)) {
				if(!StringUtils.equals(strNewPsw, newpswrepead.toString())) {
					showFieldTips(FIELD_NEWPWSREPEAD, ResManager.loadKDString("两次输入的新密码不相同。", "UserPasswordSettingPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]), false);
					showFieldTips(FIELD_NEWPWS, "", true);
					return;
				}
			}

			// 校验密码策略
			Map<String, Object> verifyPwdResult = verifyPwdByStrategy(user, strNewPsw);
			// A null result counts as a pass. Otherwise the map must carry a boolean "success"
			// and, when that is false, a "msg" that is shown to the operator.
			if(verifyPwdResult != null && !(boolean)verifyPwdResult.get("success")) {
				this.getView().showTipNotification(verifyPwdResult.get("msg").toString());
				return;
			}

			// 设置密码
			String newPswStr = PasswordEncryptUtil.getEncryptePasswordWithSalt(strNewPsw, LoginUtils.getCorrectUserIDSalt(userId));
			user.set("password", newPswStr);
			//密码设置生效时间
			user.set("psweffectivedate", new Date());
			//密码错误次数重置
			user.set("islocked", "0");
			// Clearing the lock flag and error count lets a locked user log in with the new
			// password, and the effective date records when it took effect.
			user.set("errcount", 0);
			SaveServiceHelper.save(user.getDataEntityType(), new Object[]{user});
			//清理密码相关缓存
			removePasswordCache(user.getString("username"), user.getString("phone"),user.getString("email"), userId);
			//只读
			getView().setEnable(false, FIELD_NEWPWS, FIELD_NEWPWSREPEAD);
			getView().setVisible(false, new String[]{BUTTON_CANCEL, BUTTON_PWS});
			getView().setVisible(true, new String[]{BUTTON_CLOSE});
			//返回提示信息到父界面
			getView().returnDataToParent(ResManager.loadKDString("设置密码成功。", "UserPasswordSettingPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
			//强制该用户退出登录
			SessionComService service = new SessionComServiceImpl();
			// This timestamp and the current operator's name fill %1$s and %2$s of the message
			// shown to the user whose sessions are removed.
			String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			service.removeSessionByUserId(Collections.singletonList(userId), String.format(ResManager.loadKDString("您的账号已于%1$s被管理员%2$s重置密码，将自动退出登录。如需帮助，请联系管理员。", "UserPasswordSettingPlugin_8", BOS_PORTAL_PLUGIN, new Object[0]), date, RequestContext.get().getUserName()), false);
			getView().close();
			PortalLogUtils.addLog(BOS_USER, BizAppServiceHelp.getAppIdByFormNum(BOS_USER), "setPassword", new MultiLangEnumBridge("设置密码","UserPasswordSettingPlugin_6", BOS_PORTAL_PLUGIN),
					new MultiLangEnumBridge("设置密码成功。","UserPasswordSettingPlugin_5", BOS_PORTAL_PLUGIN));
		} else {
			showFieldTips(FIELD_NEWPWS, ResManager.loadKDString("请填写密码", "UserPasswordSettingPlugin_7", BOS_PORTAL_PLUGIN, new Object[0]), false);
			showFieldTips(FIELD_NEWPWSREPEAD, "", true);
		}
	}


	/**
	 * 是否包含中文字符
	 */
	private boolean isContainChineseChar(String value) {
		// The pattern matches any character above U+00FF, so Chinese and all other non-Latin-1
		// characters are rejected while Latin-1 letters such as é pass. find() returns true on the
		// first such character.
		String pattern = "[^\\x00-\\xff]{1,}";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(value);
		return m.find();
	}

	/**
	 *提示信息
	 */
	private void showFieldTips(String field, String tips, boolean isHidden) {
		// isHidden is passed straight through as the tip's success flag. Callers pass true
		// together with empty text to clear a field's tip.
		FieldTip fieldTip = new FieldTip();
		fieldTip.setFieldKey(field);
		LocaleString ls = new LocaleString(tips);
		fieldTip.setTip(ls.getLocaleValue());
		fieldTip.setSuccess(isHidden);
		this.getView().showFieldTip(fieldTip);
	}

	/**
	 * 校验密码策略
	 * @param user
	 *  @param newpsw
	 */
	private Map<String, Object> verifyPwdByStrategy(DynamicObject user, String newpsw) {
		// Only the user id is passed on. The strategy utility chooses the rules and builds the
		// success/msg map.
		long userId = user.getLong("id");
		return PswStrategyCommonUtil.verifyPwdByStrategy(userId, newpsw);
	}
	
	/**
	 * 清理密码相关缓存
	 * @param fusername
	 * @param fphone
	 * @param femail
	 * @param userId
	 */
	private void removePasswordCache(String fusername,String fphone,String femail,String userId) {
		Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		// Wrong-password counts are cleared only for the WEB client within the current account.
		StrategeUtils.clearPasswordWrongTimes(currentCenter, userId, LoginClientEnum.WEB.toString());

		String loginPassword = "s_login_password";
		// Each key is an identifier followed by "s_login_password". By string concatenation, a
		// null phone or email becomes the key "nulls_login_password".
		LocalCacheUtils.remove(fusername + loginPassword);
		LocalCacheUtils.remove(fphone + loginPassword);
		LocalCacheUtils.remove(femail + loginPassword);
	}
}
