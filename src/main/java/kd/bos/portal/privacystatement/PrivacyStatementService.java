/*
 * Decides which privacy statement applies to a user for a form and locale, and whether that user
 * still has to agree to it. An extension service may name a statement directly; otherwise enabled
 * statements with status C for the form and locale, and for the country when the country switch is
 * on, are queried and the highest version is taken. The user's signing records for that statement
 * come from the current table, or from the history table only when the current one has none. When
 * the latest record for that version is not agreed, the statement's pkid, content and formid are
 * returned; an empty map means nothing to sign.
 */
package kd.bos.portal.privacystatement;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.service.IPrivacyStatementService;
import kd.bos.portal.service.impl.PrivacyStatementServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PrivacyStatementService
{
	private static Log log = LogFactory.getLog(CountrySourceFactory.class);

	private static final String PROP_VERSION = "version";
	private static final String PROP_ENABLE = "enable";

	private IPrivacyStatementService privacyStatementService = new PrivacyStatementServiceImpl();

	public Map<String, String> getUserPrivacyStmt(String formid, String locale, Long userId, long countryId)
	{
		Map<String, String> userPrivacyStmt = new HashMap<>();

		// The locale string is converted to a Lang for the extension service, while the fallback
		// query below matches on the raw locale number.
		DynamicObject privacyStmt = getExtPrivacyStatement(userId, Lang.from(locale), formid);
		if (null == privacyStmt)
		{
			privacyStmt = getLatestPrivacyStatement(formid, locale, countryId);
		}

		// 匿名用户不需要签署
		if (null == privacyStmt || userId == -10110L)
		{
			return userPrivacyStmt;
		}

		Object pkid = privacyStmt.get("id");
		String version = privacyStmt.getString(PROP_VERSION);
		QFilter userFilter = new QFilter("user", QCP.equals, userId);
		QFilter privacystmtFilter = new QFilter("privacystmt", QCP.equals, pkid);
		QFilter[] filters = new QFilter[] {userFilter, privacystmtFilter};

		DynamicObject[] privacystmtSigns = BusinessDataServiceHelper
				.load("userprivacystmt", "id, privacystmt, isagree, modifytime", filters);
		boolean isNeedSign = false;
		// History rows are read only when the current table has none for this user and statement;
		// once a current row exists, history is ignored.
		if (privacystmtSigns.length == 0)
		{
			privacystmtSigns = BusinessDataServiceHelper
					.load("userprivacystmthistory", "id, privacystmt, isagree, modifytime", filters);
			// Only "1" counts as agreed, so a null result (no record for this version) also
			// requires signing; with rows isagree "1" then a later "0" for the version, the later
			// "0" wins and signing is needed.
			if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version)))
			{
				isNeedSign = true;
			}
		}
		else
		{
			if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version)))
			{
				isNeedSign = true;
			}
		}

		if (isNeedSign)
		{
			String content = privacyStmt.getString("content_tag");
			userPrivacyStmt.put("pkid", pkid.toString());
			userPrivacyStmt.put("content", content);
			userPrivacyStmt.put("formid", formid);
		}

		return userPrivacyStmt;
	}

	/**
	 * Returns null when the extension service names no statement, letting the caller fall back to
	 * the matched query.
	 */
	private DynamicObject getExtPrivacyStatement(Long userId, Lang lang, String formid)
	{
		Long privacyStatementExt = privacyStatementService.getPrivacyStatementExt(userId, lang, formid);

		if (null != privacyStatementExt)
		{
			return BusinessDataServiceHelper.loadSingle("privacystatement",
					"id, number, name, version, locale, form, content_tag",
					new QFilter[] {new QFilter("id", QCP.equals, privacyStatementExt)});
		}

		return null;
	}

	private DynamicObject getLatestPrivacyStatement(String formid, String locale, long countryId)
	{
		DynamicObjectCollection privacyStmtCollection = getMatchedPrivacyStmts(formid, locale, countryId);
		// An empty match gives null, which makes getUserPrivacyStmt return an empty map.
		if (CollectionUtils.isEmpty(privacyStmtCollection))
		{
			return null;
		}

		return getLatestPrivacyStmt(privacyStmtCollection);
	}

	private DynamicObject getLatestPrivacyStmt(DynamicObjectCollection privacystmts)
	{
		DynamicObject privacyStmt;
		// A single match is returned without parsing its version.
		if (privacystmts.size() == 1)
		{
			privacyStmt = (DynamicObject) privacystmts.get(0);
		}
		else
		{
			// Versions are compared as numbers after their leading v's, as the save validator
			// compares them. For example, "v2.10" becomes 2.1 and "v2.9" becomes 2.9, so v2.9 wins.
			privacyStmt = privacystmts.stream()
					.max(Comparator.comparing(s -> Double.valueOf(StringUtils.stripStart(s.getString(PROP_VERSION), "vV"))))
					.get();
		}

		return privacyStmt;
	}

	private DynamicObjectCollection getMatchedPrivacyStmts(String formid, String locale, long countryId)
	{
		QFilter formFilter = new QFilter("form", QCP.equals, formid);
		QFilter localeFilter = new QFilter("locale.number", QCP.equals, locale);

		QFilter[] filter;
		Optional<Boolean> matchCountrySwitchOp = privacyStatementService.isCountrySwitchOpen();
		// An empty Optional counts as the switch being off, so the country is not filtered.
		if (matchCountrySwitchOp.isPresent() && matchCountrySwitchOp.get())
		{
			QFilter countryFilter = new QFilter("country", QCP.equals, countryId);
			filter = new QFilter[] {formFilter, localeFilter, countryFilter, new QFilter("status", "=", "C"),
					new QFilter(PROP_ENABLE, "=", Boolean.TRUE)};
		}
		else
		{
			filter = new QFilter[] {formFilter, localeFilter, new QFilter("status", "=", "C"),
					new QFilter(PROP_ENABLE, "=", Boolean.TRUE)};
		}
		DynamicObjectCollection privacystmts = QueryServiceHelper.query("privacystatement",
				"id, number, name, version, locale, form, content_tag", filter);

		return privacystmts;
	}

	/**
	 * Keeps the signing rows whose referenced statement has exactly this version and picks the one
	 * with the greatest modifytime compared as text; the result is its isagree string, or null
	 * when no row matches.
	 */
	private String getLatestPrivacystmtSign(List<DynamicObject> privacystmtSigns, String version)
	{
		Optional<DynamicObject> optional = privacystmtSigns.stream()
				.filter(ps -> ps.getDynamicObject("privacystmt").getString(PROP_VERSION).equals(version))
				.max(Comparator.comparing(p -> p.getString("modifytime")));

		if (optional.isPresent())
		{
			DynamicObject privacystmtSign = optional.get();
			return privacystmtSign.getString("isagree");
		}

		return null;
	}

}
