/*
 * Converts between a user's portal layout of clouds and apps in front-end JSON and the
 * PersonalSchemaInfo entity, and between that entity and a diff XML. getPersonalSchemaInfo(String)
 * parses a JSON array of clouds into an entity for the current request user. Each cloud in that
 * array is itself an array holding one cloud object and its app objects. The AppModel serializer
 * then either writes the diff of a personalised entity against such a base or applies a stored
 * diff back onto it. changePersonalSchemaInfoToJsonArray chains these steps: it builds the base
 * from the runtime apps, applies the personal diff and turns the result back into the same nested
 * JSON shape, sorted by seq.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.portal.model.PersonalSchemaAppInfo;
import kd.bos.portal.model.PersonalSchemaCloudInfo;
import kd.bos.portal.model.PersonalSchemaInfo;
import kd.bos.util.CollectionUtils;

public class PersonalSchemaTemplateUtil {

	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	/**
	 * Serializer created for the AppModel metadata in the constructor; buildDiffXml and
	 * getPersonalSchemaInfo(diffxml, base) both go through it, so a diff must be read back against
	 * the same kind of base it was built from.
	 */
	private MetadataSerializer metaSerializer = null;
	public static final String INDUSTRY = "industry";

	public PersonalSchemaTemplateUtil() {
		metaSerializer = new MetadataSerializer("AppModel");
	}

	/**
	 * 此方法用户构建个性化配置的差异XML
	 * 
	 * @param personalSchemaInfo
	 * @param basePersonalSchemaInfo
	 * @return
	 */
	public String buildDiffXml(PersonalSchemaInfo personalSchemaInfo, PersonalSchemaInfo basePersonalSchemaInfo,
			boolean onlyLocaleValue) {
		// Delegates to the serializer with the extra flag fixed to true; onlyLocaleValue is passed
		// through unchanged.
		String diffxml = metaSerializer.buildDiffXml(personalSchemaInfo, basePersonalSchemaInfo, onlyLocaleValue, true);
		return diffxml;
	}

	/**
	 * 将个性化配置差异化的XML转为Entry实体
	 * 
	 * @param diffxml
	 * @param basePersonalSchemaInfo
	 * @return
	 */
	public PersonalSchemaInfo getPersonalSchemaInfo(String diffxml, PersonalSchemaInfo basePersonalSchemaInfo) {
		// The diff XML is applied on top of the base entity, and the result is cast to
		// PersonalSchemaInfo, so the XML must describe that type.
		PersonalSchemaInfo personalSchemaInfo = (PersonalSchemaInfo) metaSerializer.deserializeFromXml(diffxml,
				basePersonalSchemaInfo, true);
		return personalSchemaInfo;
	}

	/**
	 * 将个性化Entry实体转为前端想要的结构JSONArray
	 * 
	 * @param runtimeApps
	 * @param personalApps
	 * @return
	 */
	public JSONArray changePersonalSchemaInfoToJsonArray(JSONArray runtimeApps, String personalApps) {
		JSONArray allPersonInfo = new JSONArray();
		// The base comes from the full runtime app list, and the stored personal diff is then
		// layered onto it, so apps missing from the runtime list cannot appear in the output.
		PersonalSchemaInfo basePersonalSchemaInfo = getPersonalSchemaInfo(runtimeApps.toString());
		PersonalSchemaInfo personalSchemaInfo = new PersonalSchemaTemplateUtil().getPersonalSchemaInfo(personalApps,
				basePersonalSchemaInfo);
		// cloudinfolist
		List<PersonalSchemaCloudInfo> personalSchemaCloudInfoList = personalSchemaInfo.getCloudInfoList();
		// Clouds are emitted in ascending seq order; apps inside each cloud are sorted the same
		// way further down.
		personalSchemaCloudInfoList.sort(Comparator.comparingInt(PersonalSchemaCloudInfo::getSeq));

		for (PersonalSchemaCloudInfo cloudInfo : personalSchemaCloudInfoList) {
			JSONObject cloudObj = new JSONObject();
			JSONArray cloudArr = new JSONArray();
			List<PersonalSchemaAppInfo> personalSchemaAppInfo = cloudInfo.getAppInfoList();
			// 没有应用的云不返回
			if (CollectionUtils.isEmpty(personalSchemaAppInfo)) {
				continue;
			}
			personalSchemaAppInfo.sort(Comparator.comparingInt(PersonalSchemaAppInfo::getSeq));

			// 云关键信息
			String backGroundImage = cloudInfo.getBackGroundImage();
			// cloudid
			String cloudId = cloudInfo.getCloudId();
			// 云名称
			String cloudName = cloudInfo.getCloudName();
			// 行业名称
			String industryName = cloudInfo.getIndustryName();
			String pageImage = cloudInfo.getPgimage();
			// 云排序号
			int seq = cloudInfo.getSeq();

			// 云名称、行业名称转LocalString类型
			LocaleString cloudNameLocale = null;
			LocaleString industryNameLocale = null;
			try {
				if (StringUtils.isNotBlank(cloudName)) {
					// Names are held in the entity as JSON text of a language-to-text map, as
					// written by getPersonalSchemaInfo(String); they are parsed back into a map
					// and wrapped as LocaleString. A parse failure becomes a KDBizException with a
					// localized message.
					HashMap<String, String> cloudNameMap = (HashMap<String, String>) JSONUtils.cast(cloudName,
							HashMap.class);
					cloudNameLocale = LocaleString.fromMap(cloudNameMap);
				}

				if (StringUtils.isNotBlank(industryName)) {
					HashMap<String, String> industryNameMap = (HashMap<String, String>) JSONUtils.cast(industryName,
							HashMap.class);
					industryNameLocale = LocaleString.fromMap(industryNameMap);
				}

			} catch (IOException e) {
				throw new KDBizException(
						ResManager.loadKDString("多语言行业名称或描述转换出错。", "PersonalSchemaTemplateUtil_0", BOS_PORTAL_PLUGIN));
			}

			// These keys match the ones getPersonalSchemaInfo(String) reads for a cloud, including
			// the iscloud flag that marks the cloud entry inside each inner array.
			cloudObj.put("id", cloudId);
			cloudObj.put("name", cloudNameLocale);
			cloudObj.put("seq", seq);
			cloudObj.put("pgimage", pageImage);
			cloudObj.put("bgimage", backGroundImage);
			cloudObj.put("iscloud", true);
			cloudObj.put(INDUSTRY, industryNameLocale);
			cloudObj.put("grayValid", cloudInfo.getGrayValid());
			// 如果是第三方云
			if (cloudId.equals("2HGKCE94QELW")) {
				cloudObj.put("thirdapp", true);
			}
			// The cloud object goes in first and its apps follow it in the same inner array; one
			// inner array is added to the result for each cloud that has apps.
			cloudArr.add(cloudObj);

			// 遍历应用列表
			for (PersonalSchemaAppInfo appInfo : personalSchemaAppInfo) {
				JSONObject appObj = new JSONObject();

				// 应用列表重要字段
				// isOrNotAllUserApp
				String allUserApp = appInfo.getAllUserApp();
				// 应用id，
				String bizAppId = appInfo.getBizAppId();
				// 应用云id，后续判断第三方云
				String bizAppCloudId = appInfo.getCloudId();
				// 应用图标
				String image = appInfo.getImage();
				// 应用编码
				String bizAppNum = appInfo.getNumber();
				// 应用的应用模式
				String userType = appInfo.getUserType();

				// 应用名称{JSONString}、应用描述{JSONString}、应用行业{JSONString}转多语言LocalString
				String bizAppName = appInfo.getName();
				String description = appInfo.getDescription();
				String bizAppIndustry = appInfo.getIndustry();

				// 应用排序号
				Short appSeq = appInfo.getSeq();
				// 应用首页
				String homeURL = appInfo.getHomeURL();
				String mainFormType = appInfo.getMainFormType();
				String isv = appInfo.getIsv();
				String thirdApp = appInfo.getThirdApp();

				LocaleString bizAppNameLocale = null;
				LocaleString bizAppDescription = null;
				LocaleString bizAppIndustryNameLocale = null;

				try {
					if (StringUtils.isNotBlank(bizAppName)) {
						HashMap<String, String> bizAppNameMap = (HashMap<String, String>) JSONUtils.cast(bizAppName,
								HashMap.class);
						bizAppNameLocale = LocaleString.fromMap(bizAppNameMap);
					}
					if (StringUtils.isNotBlank(description)) {
						HashMap<String, String> descriptionMap = (HashMap<String, String>) JSONUtils.cast(description,
								HashMap.class);
						bizAppDescription = LocaleString.fromMap(descriptionMap);
					}
					if (StringUtils.isNotBlank(bizAppIndustry)) {
						HashMap<String, String> bizAppIndustryMap = (HashMap<String, String>) JSONUtils
								.cast(bizAppIndustry, HashMap.class);
						bizAppIndustryNameLocale = LocaleString.fromMap(bizAppIndustryMap);
					}

				} catch (IOException e) {
					throw new KDBizException(
							ResManager.loadKDString("多语言名称或描述转换出错。", "PersonalSchemaTemplateUtil_1", BOS_PORTAL_PLUGIN));
				}
				// App keys mirror those the parser reads, except homenum and opentype, which are
				// read on input but not written out here.
				appObj.put("cloudid", bizAppCloudId);
				appObj.put("id", bizAppId);
				appObj.put("number", bizAppNum);
				appObj.put("seq", appSeq);
				appObj.put("image", image);
				appObj.put("name", bizAppNameLocale);
				appObj.put("alluserapp", allUserApp);
				appObj.put("usertype", userType);
				appObj.put("description", bizAppDescription);
				appObj.put(INDUSTRY, bizAppIndustryNameLocale);
				appObj.put("homeURL", homeURL);
				appObj.put("mainformtype", mainFormType);
				appObj.put("isv", isv);
				// The stored text becomes a real boolean: only "true", in any case, gives true,
				// while null or any other text gives false.
				appObj.put("thirdapp", Boolean.parseBoolean(thirdApp));
				appObj.put("grayValid", appInfo.getGrayValid());
				cloudArr.add(appObj);
			}
			allPersonInfo.add(cloudArr);

		}
		return allPersonInfo;
	}

	/**
	 * 根据传递的系统所有的应用来生成PersonalSchemaInfo实体
	 * 
	 * @param apps
	 * @return
	 */
	public PersonalSchemaInfo getPersonalSchemaInfo(String apps) {
		// Expects an array of arrays: each inner array holds JSON objects, where the one with
		// iscloud true describes the cloud and every other object is an app.
		JSONArray allAppsInSystem = JSONArray.parseArray(apps);
		Iterator<Object> iterAppsInSystem = allAppsInSystem.iterator();

		// 当前用户id
		Long userId = Long.parseLong(RequestContext.get().getUserId());

		// The user id is taken from the current RequestContext, so this must run inside a request
		// whose user id is numeric text.
		PersonalSchemaInfo personalSchemaInfo = new PersonalSchemaInfo();
		personalSchemaInfo.setUserId(userId);

		List<PersonalSchemaCloudInfo> cloudInfoList = new ArrayList<>();
		// 云中应用List，应用需要塞到云列表中
		while (iterAppsInSystem.hasNext()) {

			// One cloud entity is created for each inner array, even if that array has no iscloud
			// object; in that case only its app list gets filled.
			PersonalSchemaCloudInfo personSchemaCloudInfo = new PersonalSchemaCloudInfo();
			List<PersonalSchemaAppInfo> appInfoList = new ArrayList<>();

			// The casts throw ClassCastException if the input nests anything other than arrays of
			// objects.
			JSONArray cloudAndApp = (JSONArray) iterAppsInSystem.next();
			Iterator<Object> iterCloudAndApp = cloudAndApp.iterator();
			// 对某一个云中的应用列表进行遍历
			while (iterCloudAndApp.hasNext()) {
				PersonalSchemaAppInfo personalSchemaAppInfo = new PersonalSchemaAppInfo();
				// A fresh app entity is built for every element, but it is only added to the list
				// when the element is not a cloud.
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				// 当前JSON对象是否为云，即是否为每个JSONArray的第一个下标
				if (!Boolean.TRUE.equals(cloudOrApp.getBoolean("iscloud"))) {
					// 对应用对象逐一解析
					// 是否为所有用户应用。真：所有用户应用（此应用所有用户都可见），假非所有用户应用。它有关联的应用分组，该表如有数据，那么本字段一定是假
					String allUserApp = cloudOrApp.getString("alluserapp");

					// 应用所属云id
					String cloudId = cloudOrApp.getString("cloudid");
					// 应用标识id
					String bizAppId = cloudOrApp.getString("id");
					// 应用图标
					String bizAppImage = cloudOrApp.getString("image");
					// 应用编码
					String bizAppNum = cloudOrApp.getString("number");

					// 应用的应用模式
					String userType = cloudOrApp.getString("usertype");

					// 应用排序号
					Short appSeq = cloudOrApp.getShort("seq");

					// 应用描述、应用名称、应用所属行业
					JSONObject description = (JSONObject) cloudOrApp.get("description");
					// Multilingual values arrive as nested JSON objects and are stored as JSON
					// text; changePersonalSchemaInfoToJsonArray reverses this step.
					JSONObject bizAppName = (JSONObject) cloudOrApp.get("name");
					JSONObject bizAppIndustry = (JSONObject) cloudOrApp.get(INDUSTRY);

					// 应用编号
					String homeNum = cloudOrApp.getString("homenum");
					// 打开类型
					String openType = cloudOrApp.getString("opentype");
					String mainFormType = cloudOrApp.getString("mainformtype");
					// 应用首页
					String homeURL = cloudOrApp.getString("homeURL");
					String isv = cloudOrApp.getString("isv");
					String thirdapp = cloudOrApp.getString("thirdapp");

					try {
						// Each multilingual field is only set when present; a serialization
						// failure becomes a KDBizException with a localized message.
						if (StringUtils.isNotBlank(description)) {
							String descriptionStr = JSONUtils.toString(description);
							personalSchemaAppInfo.setDescription(descriptionStr);
						}
						if (StringUtils.isNotBlank(bizAppName)) {
							String bizAppNameStr = JSONUtils.toString(bizAppName);
							personalSchemaAppInfo.setName(bizAppNameStr);
						}
						if (StringUtils.isNotBlank(bizAppIndustry)) {
							String bizAppIndustryStr = JSONUtils.toString(bizAppIndustry);
							personalSchemaAppInfo.setIndustry(bizAppIndustryStr);
						}

					} catch (IOException e) {
						throw new KDBizException(ResManager.loadKDString("多语言名称或描述转换出错。", "PersonalSchemaTemplateUtil_1",
								BOS_PORTAL_PLUGIN));
					}

					// 当前为遍历单个应用，塞值到单个应用对象
					personalSchemaAppInfo.setAllUserApp(allUserApp);
					personalSchemaAppInfo.setCloudId(cloudId);
					personalSchemaAppInfo.setBizAppId(bizAppId);
					personalSchemaAppInfo.setImage(bizAppImage);
					personalSchemaAppInfo.setNumber(bizAppNum);
					personalSchemaAppInfo.setUserType(userType);
					personalSchemaAppInfo.setHomeNum(homeNum);
					personalSchemaAppInfo.setOpenType(openType);
					personalSchemaAppInfo.setMainFormType(mainFormType);
					personalSchemaAppInfo.setHomeURL(homeURL);
					personalSchemaAppInfo.setIsv(isv);
					personalSchemaAppInfo.setThirdApp(thirdapp);

					// 应用SEQ
					if (StringUtils.isNotBlank(appSeq)) {
						// Seq is only set when present, so the entity keeps its own default
						// otherwise.
						personalSchemaAppInfo.setSeq(appSeq);
					}
					// grayValid is copied as text without a presence check, so an absent key is
					// stored as null.
					personalSchemaAppInfo.setGrayValid(cloudOrApp.getString("grayValid"));
					// 单个应用塞到应用LIST中
					appInfoList.add(personalSchemaAppInfo);
				} else {
					// 云的背景图
					String bgImage = cloudOrApp.getString("bgimage");
					// 云id
					String bizCloudId = cloudOrApp.getString("id");

					// 云行业名称
					JSONObject industry = (JSONObject) cloudOrApp.get(INDUSTRY);
					// If an inner array holds more than one iscloud object, each later one
					// overwrites the fields the earlier one set on the same cloud entity.
					JSONObject cloudName = (JSONObject) cloudOrApp.get("name");
					try {
						if (StringUtils.isNotBlank(industry)) {
							String industryStr = JSONUtils.toString(industry);
							personSchemaCloudInfo.setIndustryName(industryStr);
						}
						if (StringUtils.isNotBlank(cloudName)) {
							String cloudNameStr = JSONUtils.toString(cloudName);
							personSchemaCloudInfo.setCloudName(cloudNameStr);
						}
					} catch (IOException e) {
						throw new KDBizException(ResManager.loadKDString("多语言行业名称或描述转换出错。",
								"PersonalSchemaTemplateUtil_0", BOS_PORTAL_PLUGIN));
					}
					String pgImage = cloudOrApp.getString("pgimage");
					// 云的SEQ
					Short seq = cloudOrApp.getShort("seq");

					// 当前为遍历单个云，塞值至单个云对象
					personSchemaCloudInfo.setBackGroundImage(bgImage);
					personSchemaCloudInfo.setCloudId(bizCloudId);
					personSchemaCloudInfo.setPgimage(pgImage);
					// Cloud seq is also only set when present; the output method later sorts
					// clouds by this value.
					if (StringUtils.isNotBlank(seq)) {
						personSchemaCloudInfo.setSeq(seq);
					}
					personSchemaCloudInfo.setGrayValid(cloudOrApp.getString("grayValid"));
				}

			}
			// 单个应用列表塞到当前云对象
			personSchemaCloudInfo.setAppInfoList(appInfoList);
			// 当前云对象塞到云列表
			cloudInfoList.add(personSchemaCloudInfo);
		}
		// 当前个性配置包括的云列表塞值
		personalSchemaInfo.setCloudInfoList(cloudInfoList);
		// 生成personalSchemaInfo实体
		return personalSchemaInfo;
	}
}
