/*
 * Decides whether the current user must be asked to sign a privacy statement and, if so, builds
 * the JSON that opens the signing page. getPrivacyStatement first asks the external login
 * configuration service for a statement id. If that gives none, it picks the highest-version
 * statement that is enabled, has status "C", matches the user's language and has use scope "1",
 * narrowed by country when the privacy_country_switch parameter is true. Signing is skipped when
 * the user already has an agreeing record for that statement.
 */
package kd.bos.portal.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.privacystatement.DefaultCountrySourcePluginImpl;
import kd.bos.portal.privacystatement.ICountrySourcePlugin;
import kd.bos.portal.service.IPrivacyStatementService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PrivacyStatementServiceImpl implements IPrivacyStatementService {
	private static final Log logger = LogFactory.getLog(PrivacyStatementServiceImpl.class);

	@Override
	public JSONObject getPrivacyStatement() {
		// Stays an empty object when no statement is found, when signing is not needed, or when
		// any step throws; errors are only logged.
		JSONObject data = new JSONObject();
		try {
			Long userId = RequestContext.get().getCurrUserId();
			Lang lang = RequestContext.get().getLang();
			// An id from the external service takes precedence. The local query runs only when
			// that call returns null.
			Long privacystmtId = getPrivacyStatementExt(userId, lang, "");
			if (null == privacystmtId) {
				privacystmtId = getLastPrivacyStatementId(userId, lang, "1");
			}
			if (privacystmtId != null) {
				if (checkIsNeedSignPrivacyStatement(userId, privacystmtId)) {
					String title = ResManager.loadKDString("隐私声明", "PrivacyStatementServiceImpl_0",
							"bos-portal-plugin");
					// The title and the id fill the template twice: once for the PC form, 880
					// wide, and once for the mobile form, 350 wide, both opened in the middle.
					String template = "{\"loadPageAfterShowPCForm\": [{\"formId\": \"privacystmtsignpage\",\"direction\":\"middle\",\"width\":880,\"title\":\"%s\",\"loadDataParams\":{\"privacystmtId\":\"%d\"}}],"
							+ "\"loadPageAfterShowMobileForm\": [{\"formId\": \"privacystmtpage_mobile\",\"direction\":\"middle\",\"width\":350,\"title\":\"%s\",\"loadDataParams\":{\"privacystmtId\":\"%d\"}}]}";
					data = JSONObject.parseObject(String.format(template, title, privacystmtId, title, privacystmtId));
				}
			}
		} catch (Exception e) {
			logger.info("kd.bos.portal.service.impl.PrivacyStatementServiceImpl.getPrivacyStatement", e);
		}
		return data;
	}

	@Override
	public Long getPrivacyStatementExt(Long userId, Lang lang, String source) {
		// The dispatch result is cast straight to Long, so a null reply means there is no external
		// statement.
		Long id = (Long) DispatchServiceHelper.invokeBOSService("bos", "IExtLoginConfigService", "getPrivacyStatement", new Object[] { userId, lang, source });
		return id;
	}

	/**
	 * 检查是否签署当前版本隐私声明
	 */
	private boolean checkIsNeedSignPrivacyStatement(Long userId, Long privacystmtId) {
		// Users with a non-positive id are never asked to sign.
		if (userId <= 0) {
			return false;
		}

		List<QFilter> filters = new ArrayList<>(8);
		filters.add(new QFilter("privacystmt.id", "=", privacystmtId));
		filters.add(new QFilter("isagree", "=", "1"));
		filters.add(new QFilter("user.id", "=", userId));
		// Any agreeing record for this exact statement id is enough to skip signing.
		DynamicObject[] data = BusinessDataServiceHelper.load("userprivacystmt", "id",
				filters.toArray(new QFilter[filters.size()]), "privacystmt.version desc");
		if (data != null && data.length > 0) {
			return false;
		}
		// Otherwise the history is searched with the same filters, newest modifytime first, and an
		// agreeing first row also skips signing.
		data = BusinessDataServiceHelper.load("userprivacystmthistory", "id, isagree, modifytime",
				filters.toArray(new QFilter[filters.size()]), "modifytime desc");
		if (data != null && data.length > 0 && "1".equals(String.valueOf(data[0].get("isagree")))) {
			return false;
		}
		return true;
	}

	private Long getLastPrivacyStatementId(Long userId, Lang lang, String useScope) {
		List<QFilter> filters = new ArrayList<>(8);
		Optional<Boolean> countrySwitchOp = isCountrySwitchOpen();
		// An unset switch parameter counts as off, so no country filter is added.
		if (countrySwitchOp.isPresent() && countrySwitchOp.get()) {
			ICountrySourcePlugin countrySourcePlugin = new DefaultCountrySourcePluginImpl();
			filters.add(new QFilter("country.id", "=", countrySourcePlugin.getCountryId()));
		}
		filters.add(new QFilter("locale.number", "=", lang.name()));
		filters.add(new QFilter("usescope", "=", useScope));
		filters.add(new QFilter("enable", "=", "1"));
		filters.add(new QFilter("status", "=", "C"));
		DynamicObject[] data = getPrivacyStatement(filters);
		if (data != null && data.length > 0) {
			// The first row is the highest version, because getPrivacyStatement(List) sorts by
			// version descending.
			return Long.parseLong(String.valueOf(data[0].get("id")));
		}
		return null;
	}

	private DynamicObject getPrivacyStatement(Lang lang, String useScope) {
		List<QFilter> filters = new ArrayList<>(8);
		filters.add(new QFilter("locale.number", "=", lang.name()));
		filters.add(new QFilter("usescope", "=", useScope));
		filters.add(new QFilter("enable", "=", "1"));
		filters.add(new QFilter("status", "=", "C"));
		DynamicObject[] data = getPrivacyStatement(filters);
		if (data != null && data.length > 0) {
			return data[0];
		}
		return null;
	}

	@Override
	public DynamicObject[] getPrivacyStatement(List<QFilter> filters) {
		// Sorted by version descending, so callers can take index 0 as the newest matching
		// statement.
		DynamicObject[] data = BusinessDataServiceHelper.load("privacystatement", "id,content,content_tag",
				filters.toArray(new QFilter[filters.size()]), "version desc");
		return data;
	}

	/**
	 * 查询用户隐私声明是否按照国家开关开启
	 */
	@Override
	public Optional<Boolean> isCountrySwitchOpen() {
		// The parameter is read from the cache. An empty Optional means the parameter has no
		// value.
		Boolean countrySwitch = (Boolean) SystemParamServiceHelper
				.loadPublicParameterFromCache("privacy_country_switch");

		return Optional.ofNullable(countrySwitch);
	}

}
