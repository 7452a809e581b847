/*
 * Keeps legal privacy-policy rows (bos_privacy_policy) in step with policy lists passed in, and
 * records when a user withdraws consent. savePrivacyPolicy matches each incoming policy to an
 * active row of the same type by language plus country. It then inserts new versions, retires the
 * rows they replace and refreshes content, and writes all of this in one transaction. backOut
 * clears a user's consent flag and hands a hashed summary to a background task, which posts it to
 * a remote endpoint. Reads go through getPrivacyPolicyData. Status "1" marks the current row of a
 * policy and "0" a retired one.
 */
package kd.bos.portal.service.impl;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.PrivacyPolicyService;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.LegalPrivacyPolicyDto;
import kd.bos.portal.service.IPrivacyPolicyService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.DisCardUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class PrivacyPolicyServiceImpl implements IPrivacyPolicyService {
	private static final String STATUS = "status";
	private static final String MODIFYDATE = "modifydate";
	private static final String TYPE = "type";
	private static final String VERSION = "version";

	private static final String ZERO = "0";

	private static final String ONE = "1";

	public static final String STRING_2 = "2";

	private static Log log = LogFactory.getLog(PrivacyPolicyServiceImpl.class);

	/**
	 * Shared pool for the outbound posts. backOut only queues work here, so a slow or failing
	 * remote call neither delays nor fails the caller.
	 */
	private static ThreadPool pool = ThreadPools.newCachedThreadPool("synToResourceCloud_portal", 0, 2);

	@Override
	public DynamicObject[] getUserPrivacyPolicy(String type) {
		// Returns only the current user's consent records for policies of the given type, newest
		// optime first, so index 0 is the user's latest action.
		List<QFilter> qFilterList = new ArrayList<>(8);
		qFilterList.add(new QFilter("privacypolicyid.type", "=", type));
		qFilterList.add(new QFilter("userid.id", "=", RequestContext.get().getCurrUserId()));
		DynamicObject[] privacyPolicyArray = BusinessDataServiceHelper.load("bos_user_privacy_record",
				"id,userid,privacypolicyid,optime,clienttype,country,localeid,opdesc,opflag",
				qFilterList.toArray(new QFilter[qFilterList.size()]), "optime desc");
		return privacyPolicyArray;
	}

	@Override
	public void backOut(String userPolicyid) {
		// Long.parseLong throws NumberFormatException on a non-numeric id before anything is
		// loaded. A null result skips all later work.
		DynamicObject data = BusinessDataServiceHelper.loadSingle(Long.parseLong(userPolicyid),
				"bos_user_privacy_record");
		if (data != null) {
		// The withdrawal is stored locally first as opflag "0". The remote sync runs only after
		// that update, and only when the record still links a policy.
		data.set("opflag", "0");
		SaveServiceHelper.update(data);
			if (data.get("privacypolicyid") != null) {
				List<Map<String, Object>> synList = new ArrayList<>(2);
				// The payload starts from the policy's type, version, language and country. The
				// withdrawal flag and the current user id are then added.
				Map<String, Object> privacyData = wrapPrivacyData(data.getDynamicObject("privacypolicyid"));
				privacyData.put("opFlag", "0");
				privacyData.put("userId", String.valueOf(RequestContext.get().getCurrUserId()));
				DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(),
						"bos_user");
				Object name = user.getString("name");
				String trueName = "";
				if (!ObjectUtils.isEmpty(name)) {
					trueName = name.toString();
				}
				// The user's name leaves only as an uppercase SHA-256 hex digest. A blank name
				// still sends the digest of the empty string.
				privacyData.put("trueName", getSHA256Hash(trueName));
				// The signature is the digest of the user id followed by a fixed suffix, so the
				// same user always produces the same value.
				privacyData.put("signature",
						getSHA256Hash(String.valueOf(RequestContext.get().getCurrUserId()) + "<SIGNATURE_SALT>"));
				synList.add(privacyData);
				synToResourceCloud(synList);
			}
		}

	}

	@Override
	public List<Long> getPrivacyPolicyList() {
		// Collects the ids of every active policy of any type. If the load fails, or
		// getPrivacyPolicyData returns null after its own error, the exception is logged and the
		// method returns whatever ids were already added, usually none.
		List<Long> list = new ArrayList<>(8);
		try {
			List<QFilter> qFilterList = new ArrayList<>(8);
			qFilterList.add(new QFilter(STATUS, "=", ONE));
			DynamicObject[] privacyPolicyArray = getPrivacyPolicyData(qFilterList);
			Long privacyPolicyId = null;
			for (DynamicObject privacyPolicy : privacyPolicyArray) {
				privacyPolicyId = privacyPolicy.getLong("id");
				list.add(privacyPolicyId);
			}
		} catch (Exception e) {
			log.info(e.toString());
		}
		return list;
	}

	public static boolean enablePrivacy() {
		return PrivacyPolicyService.enablePrivacy();
	}

	@Deprecated
	@Override
	public void savePrivacyPolicy(String privacyAgreement, String userAgreement) {

	}

	private DynamicObject[] getPrivacyPolicyData(List<QFilter> qFilterList) {
		DynamicObject[] privacyPolicyArray = null;
		try {
			// A null filter list becomes an empty one, so the load then returns every row of the
			// entity. Errors are logged and produce null, which callers must treat as nothing
			// found.
			if (qFilterList == null) {
				qFilterList = new ArrayList<>(8);
			}
			privacyPolicyArray = BusinessDataServiceHelper.load("bos_privacy_policy",
					"id,version,type,status,modifydate,locale.number,country.number,content_tag,createdate,modifydate",
					qFilterList.toArray(new QFilter[qFilterList.size()]));
		} catch (Exception e) {
			log.info(e.toString());
		}
		return privacyPolicyArray;
	}

	/**
	 * Builds a new active row. Dates must be "yyyy-MM-dd HH:mm:ss". A parse or lookup failure is
	 * logged and rethrown, so no partly filled object is returned. An unknown language
	 * or country number leaves locale or country unset.
	 */
	private DynamicObject getWrapData(LegalPrivacyPolicyDto privacyPolicy, String type) {
		DynamicObject data = BusinessDataServiceHelper.newDynamicObject("bos_privacy_policy");
		try {
			data.set(STATUS, ONE);
			data.set(TYPE, type);
			data.set(VERSION, privacyPolicy.getVersion());
			data.set("content_tag", privacyPolicy.getContent());
			data.set("createdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(privacyPolicy.getCreatetime()));
			if (StringUtils.isNotBlank(privacyPolicy.getModifytime())) {
				data.set(MODIFYDATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(privacyPolicy.getModifytime()));
			}
			// The language row is looked up even when the language number is blank, and only the
			// first match is used.
			DynamicObject[] locale = BusinessDataServiceHelper.load("inte_language", "id,number",
					new QFilter[] { new QFilter("number", "=", privacyPolicy.getLanguage()) });
			if (locale != null && locale.length > 0) {
				data.set("locale", locale[0].get("id"));
			}
			if (StringUtils.isNotBlank(privacyPolicy.getCountry())) {
				DynamicObject[] country = BusinessDataServiceHelper.load("bos_country", "id,number",
						new QFilter[] { new QFilter("number", "=", privacyPolicy.getCountry()) });
				if (country != null && country.length > 0) {
					data.set("country", country[0].get("id"));
				}
			}
		} catch (Exception e) {
			log.info("kd.bos.portal.service.impl.PrivacyPolicyServiceImpl.getWrapData#error", e);
			throw new IllegalStateException(e);
		}
		return data;
	}

	@Override
	public void savePrivacyPolicy(List<LegalPrivacyPolicyDto> list, String type) {
		// All rows are built first and written only afterwards, so a bad date or a failed lookup
		// throws before anything is saved.
		List<DynamicObject> insertData = new ArrayList<>(8);
		List<DynamicObject> updateData = new ArrayList<>(8);
		try {
			if (CollectionUtils.isEmpty(list)) {
				return;
			}
			List<QFilter> qFilterList = new ArrayList<>(8);
			qFilterList.add(new QFilter(STATUS, "=", ONE));
			qFilterList.add(new QFilter(TYPE, "=", type));
			// Only active rows of this type take part in matching. Retired rows are never compared
			// or revived.
			DynamicObject[] privacyPolicyArray = getPrivacyPolicyData(qFilterList);
			for (LegalPrivacyPolicyDto legalPrivacyPolicyDto : list) {
				// With no active rows at all, each incoming policy simply becomes a new active
				// row.
				if (privacyPolicyArray == null || privacyPolicyArray.length == 0) {
					insertData.add(getWrapData(legalPrivacyPolicyDto, type));
					continue;
				}
				// The matching key is the language number followed by the country number. It is
				// compared with the stored locale.number plus country.number; for example, "en"
				// and "US" give "enUS" on both sides.
				String key = legalPrivacyPolicyDto.getLanguage() + legalPrivacyPolicyDto.getCountry();
				for (int i = 0; i < privacyPolicyArray.length; i++) {
					DynamicObject dynamicObject = privacyPolicyArray[i];
					String val = dynamicObject.getString("locale.number") + dynamicObject.getString("country.number");
					if (key.equals(val)) {
						// A changed version retires the old row. A new row is built from the DTO,
						// and the old one gets status "0" with the current time as modifydate. For
						// example, stored version 1.0 and incoming 2.0 give one insert and one
						// update.
						if (!dynamicObject.getString(VERSION).equals(legalPrivacyPolicyDto.getVersion())) {
							insertData.add(getWrapData(legalPrivacyPolicyDto, type));
							dynamicObject.set(STATUS, ZERO);
							dynamicObject.set(MODIFYDATE, new Date());
							updateData.add(dynamicObject);
						}
						String modifyDate = legalPrivacyPolicyDto.getModifytime();
						// With the same version, content and modifydate are refreshed only when
						// the incoming modifytime is strictly later than the stored one. An equal
						// or earlier time, or a missing date on either side, leaves the row
						// untouched.
						if (dynamicObject.getString(VERSION).equals(legalPrivacyPolicyDto.getVersion())
								&& isNeedUpdate(modifyDate, dynamicObject.getDate(MODIFYDATE))) {
							if (StringUtils.isNotBlank(legalPrivacyPolicyDto.getModifytime())) {
								dynamicObject.set(MODIFYDATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
										.parse(legalPrivacyPolicyDto.getModifytime()));
							}
							dynamicObject.set("content_tag", legalPrivacyPolicyDto.getContent());
							updateData.add(dynamicObject);
						}
						// The first matching row ends the scan, so any later active row with the
						// same key is left as it is.
						break;
					} else if (i == privacyPolicyArray.length - 1) {
						insertData.add(getWrapData(legalPrivacyPolicyDto, type));
					}
				}
			}
		} catch (Exception e) {
			log.info("kd.bos.portal.service.impl.PrivacyPolicyServiceImpl.savePrivacyPolicy#error", e);
			throw new IllegalStateException(e);
		}
		// Inserts run before updates inside one required transaction. Any failure marks it for
		// rollback, so new versions and the retirement of old rows are saved together or not at
		// all.
		try (TXHandle h = TX.required("privacy_policy_save")) {
			try {
				if (insertData.size() > 0) {
					SaveServiceHelper.save(insertData.toArray(new DynamicObject[0]));
				}
				if (updateData.size() > 0) {
					SaveServiceHelper.save(updateData.toArray(new DynamicObject[0]));
				}
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
	}

	private void synToResourceCloud(List<Map<String, Object>> synList) {
		// Only the first map of synList is sent. The caller's RequestContext is passed along with
		// the task, and wrapBodyData reads the tenant id through RequestContext.get() on the
		// worker thread.
		pool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The endpoint is the configured privacy_policy_url base with a fixed path
					// appended. The header map stays empty.
					String url = DefaultParameterService.getDefaultValueByKey("privacy_policy_url")
							+ "/kapi/v2/kdec/kdec_legal_center/legalPrivacyPolicy/savePrivacyPolicyRecord";
					Map<String, String> header = new HashMap<>(2);
					Map<String, Object> body = wrapBodyData(synList.get(0));
					String data = HttpClientUtils.postAppJson(url, header, body);
					if (StringUtils.isNotBlank(data)) {
						Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(data, HashMap.class);
						// A reply whose status is not "true" is only logged. Exceptions are
						// discarded, so the caller never learns of a failed sync and it is not
						// retried.
						if (result != null && !"true".equals(String.valueOf(result.get("status")))) {
							log.info(data);
						}
					}
				} catch (Exception e) {
					DisCardUtil.discard();
				}
			}
		}, RequestContext.get());

	}

	private Map<String, Object> wrapBodyData(Map<String, Object> map) throws IOException {
		Map<String, Object> body = new HashMap<>(2);
		// Tenant id and product version are added to the passed map itself, which is then nested
		// under privacyPolicyRecordDto.
		map.put("tenantId", RequestContext.get().getTenantId());
		map.put("productVersion", "7.0.1");
		body.put("privacyPolicyRecordDto", map);
		return body;
	}

	private Map<String, Object> wrapPrivacyData(DynamicObject privacyPolicy) {
		Map<String, Object> result = new HashMap<>(8);
		result.put(TYPE, privacyPolicy.getString(TYPE));
		result.put(VERSION, privacyPolicy.getString(VERSION));
		String localeNumber = privacyPolicy.getString("locale.number");
		result.put("language", localeNumber);
		String countryNumber = privacyPolicy.getString("country.number");
		result.put("country", countryNumber);
		return result;
	}

	private boolean isNeedUpdate(String modifyDate, Date nowDate) throws ParseException {
		// Returns true only when both dates are present and the parsed text is strictly after
		// nowDate. Text in another format throws ParseException to the caller.
		if (StringUtils.isNotBlank(modifyDate) && nowDate != null
				&& new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(modifyDate).compareTo(nowDate) > 0) {
			return true;
		}
		return false;
	}

	private static String getSHA256Hash(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] messageDigest = md.digest(data.getBytes());
			// Builds 64 uppercase hex characters, two per digest byte via %02X. If SHA-256 is
			// unavailable, the result is an empty string.
			StringBuilder hexString = new StringBuilder();

			for (byte b : messageDigest) {
				hexString.append(String.format("%02X", b));
			}

			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			DisCardUtil.discard();
			return "";
		}
	}
}
