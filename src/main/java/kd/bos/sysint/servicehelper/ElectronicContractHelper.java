/*
 * Builds signed HTTP requests to an electronic-signature service and returns the raw reply text.
 * Merchant application goes through applyKdappid, which joins a configured host and path with
 * sorted query parameters and adds timestamp and nonce headers signed by HashHmacCrypto.sign over
 * method, path and parameters. Company registration, seal upload and SMS reminders share a second
 * scheme: a base URL from app parameters, a per-call nonce in the query string, and the data map
 * encrypted by ECAesCryptUtil with the caller's key and that nonce into a sign field. Failed HTTP
 * calls become KDException with localized messages.
 */
package kd.bos.sysint.servicehelper;

import java.io.InputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.license.NextCloud;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.util.HttpClientUtils;
import kd.sdk.annotation.SdkInternal;

public class ElectronicContractHelper {
	
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	
	private static final String RESPONSE = "response: ";
	
	private static final String KD_APP_ID = "?kdAppId=";
	
	private static Log logger = LogFactory.getLog(ElectronicContractHelper.class);
	
	private static final String PRODUCT = "cosmic";

	private static final String HOST = "https://api.vendor.example";
	
	//电子签章地址
	private static final String EC_URL_KEY = "ec_url";
	
	private static final String EC_URL_DEFAULT = "https://pay.vendor.example/contract/";
	
	//电子签章站点域名+路径
	private static final String KDAPPID_URI_KEY = "kdappid_uri";
	
	private static final String KDAPPID_URI_DEFAULT = "/emerchant/merchant/add";
	
	//电子签章自系统认证URL
	private static final String COMPANY_AUTH_URL = "api/contract/companyAuthUrl";
	
	//上传签章接口
	private static final String UPLOAD_URL = "api/contract/uploadSignatureImage";
	
	//短信签约提醒接口
	private static final String SMS_URL = "api/contract/sms";

	/**
	 * Prefers the clientId system property; an unset or empty property falls back to the built-in
	 * constant, so a JVM flag overrides it.
	 */
	private static String getCloudClientId() {
        String cloudId = System.getProperty("clientId");
        if (StringUtils.isEmpty(cloudId)) {
             cloudId = NextCloud.CLIENT_ID;
        }
        return cloudId;
	}	
	
	/**
	 * Same lookup order as getCloudClientId, for the secret that getHeader signs with.
	 */
	private static String getClientSecret() {
        String clientSecret = System.getProperty("clientSecret");
        if (StringUtils.isEmpty(clientSecret)) {
             clientSecret = NextCloud.CLIENT_SECRET;
        }
        return clientSecret;
	}

	/**
	 * 获取电子签章参数值或默认值
	 */
	public static String getEcParamOrDefault(String key, String defaultValue) {
		// A missing map, a missing key or a blank value all yield defaultValue, so blanking a
		// parameter restores the default.
		Map<String, Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();
		if (paramMap != null && !StringUtils.isBlank(paramMap.get(key))) {
			return paramMap.get(key).toString();
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * 商户申请
	 * @param kdAppDesc	用于标识应用系统
	 */
	public static String applyKdappid(String kdAppDesc) {
		String response = null;
		try {
			// The configured path may carry its own query string; getKingDeeUrl and splitUri both
			// handle that case.
			String kdappidUri = getEcParamOrDefault(KDAPPID_URI_KEY, KDAPPID_URI_DEFAULT);
			// TreeMap keeps keys sorted, so the query string and the signed parameter set list
			// them in the same order, kdAppDesc before product.
			TreeMap<String, String> params = new TreeMap<>();
			params.put("product", PRODUCT);
			// Encoded before signing, so the signature covers the same encoded form that appears
			// in the URL.
			params.put("kdAppDesc", URLEncoder.encode(kdAppDesc, "UTF-8"));
			
			String url = getKingDeeUrl(kdappidUri, params);
			
			// The signature covers only the path, without any query string.
			Map<String, String> header = getHeader(params, splitUri(kdappidUri));
			// Posts with no body; all parameters travel in the URL.
			response = HttpClientUtils.post(url, header, null);
		} catch (Exception e) {
			throw new KDException(e, new ErrorCode("sys.base.applyKdappidError", ResManager.loadKDString("商户申请请求失败，请联系管理员。", "ElectronicContractHelper_0", BOS_PORTAL_PLUGIN)));
		}
		
		// A blank reply counts as failure just like a thrown error.
		if(StringUtils.isBlank(response)){
			throw new KDException(new ErrorCode("sys.base.applyKdappidError", ResManager.loadKDString("商户申请认证失败，请联系管理员。", "ElectronicContractHelper_6", BOS_PORTAL_PLUGIN)));
		}
		
		logger.info(RESPONSE + response);
		return response;
	}
	
	
	//处理请求路径
	private static String splitUri(String kdappidUri) {
		// /open-api/emerchant/merchant/add?a=1&b=2
		String[] split = kdappidUri.split("\\?");
		// The example above splits in two and returns "/open-api/emerchant/merchant/add"; a path
		// without '?' comes back unchanged.
		String uri = kdappidUri;
		if(split.length > 1){
			uri = split[0];
		}
		return uri;
	}
	
	//接口请求地址
	private static String getKingDeeUrl(String kdappidUri, TreeMap<String, String> params) {
		String kingdeeHost = getKingDeeHost();
		StringBuilder builder = new StringBuilder(kingdeeHost);
		// The joiner depends on whether the path already has a query: with the default path and
		// params {kdAppDesc=x, product=cosmic} the result is host +
		// "/emerchant/merchant/add?kdAppDesc=x&product=cosmic".
		builder.append(kdappidUri).append(kdappidUri.contains("?")? "&" : "?").append(getUrlParamsByMap(params));
		return builder.toString();
	}
	
	//接口请求域名
	private static String getKingDeeHost() {
		// An empty lookup result falls back to the HOST constant.
		String kingdeeHost = DefaultParameterService.getDefaultValueByKey("ELECTRONIC_SIGNATURE_HOST", "1");
		if(StringUtils.isEmpty(kingdeeHost)){
			kingdeeHost = HOST;
		}
		return kingdeeHost;
	}
	
	//参数拼接
	private static String getUrlParamsByMap(Map<String, String> map) {
	    // A null map gives an empty string, so getKingDeeUrl would end the URL with a bare '?' or
	    // '&'.
	    if (map == null) {
	      return "";
	    }
	    StringBuilder sb = new StringBuilder();
	    for (Map.Entry<String, String> entry : map.entrySet()) {
	      // Keys and values are appended as given, so callers must encode them first.
	      sb.append(entry.getKey()).append('=').append(entry.getValue());
	      sb.append('&');
	    }
	    String s = sb.toString();
	    // Trims the single trailing separator: {a=1, b=2} builds "a=1&b=2&" and returns "a=1&b=2";
	    // an empty map gives "".
	    if (s.endsWith("&")) {
	    	s = StringUtils.substringBeforeLast(s, "&");
	    }
	    return s;
	}
	  	
	//请求头
	private static Map<String, String> getHeader(TreeMap<String, String> body, String kdappidUri) {
		String clientId = getCloudClientId();
		String clientSecret = getClientSecret();
		logger.info(String.format("ElectronicContractHelper---getHeader---clientId:%s", clientId));
		Map<String, String> header = new HashMap<>();
		header.put("Content-Type", "application/json;charset=UTF-8");
		header.put("X-Api-ClientID", clientId);
		header.put("X-Api-Auth-Version", "2.0");
		// Seconds, not milliseconds.
		long time = System.currentTimeMillis() / 1000;
		header.put("X-Api-TimeStamp", time+"");
		SecureRandom random = null;
		random = new SecureRandom();
		// nextDouble lies in [0,1), so the factor lies in [1,10) and the nonce is a ten-digit
		// number from 1000000000 up to just under 10000000000.
		long nonce = (long) ((random.nextDouble() * 9 + 1) * 1e9);
		header.put("X-Api-Nonce", nonce+"");
		// Names the headers that enter the signature; the loop below reads their values back, so
		// timestamp and nonce must already be in the map.
		header.put("X-Api-Signheaders", "X-Api-TimeStamp,X-Api-Nonce");
		String[] signHeaders = header.get("X-Api-Signheaders").split(",");
		// Sorted by name, so X-Api-Nonce precedes X-Api-TimeStamp in what gets signed.
		TreeMap<String, String> signHeaderMap = new TreeMap<>();
		for (String signHeader : signHeaders) {
			signHeaderMap.put(signHeader, header.get(signHeader));
		}

		String signStr = null;
		try {
			signStr = HashHmacCrypto.sign("POST", kdappidUri, body, signHeaderMap, clientSecret);
		} catch (Exception e) {
			logger.info("HashHmacCrypto sign error", e);
		}
		header.put("X-Api-Signature", replaceBlank(signStr));
		return header;
	}
	
	/**
	 * Removes tab, carriage return and line feed characters; null yields "".
	 */
	private static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\t|\\r|\\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}


	/**
	 * 企业注册
	 */
	@SdkInternal
	public static String companyRegister(String kdAppId, String key, Map<String, String> data) {
		// A UUID with dashes removed, 32 hex characters.
		String nonce = UUID.randomUUID().toString().replace("-", "");
		StringBuilder sb = new StringBuilder(getEcParamOrDefault(EC_URL_KEY, EC_URL_DEFAULT));
		sb.append(COMPANY_AUTH_URL);
		// The same nonce goes into the query string and into the encryption below, keeping the two
		// paired for each request.
		sb.append(KD_APP_ID).append(kdAppId).append("&nonce=").append(nonce).append("&signType=AES");
		logger.info(String.format("ElectronicContractHelper---companyRegister--nonce:%s, data:%s", nonce, SerializationUtils.toJsonString(data)));
		// data itself is never sent; only its encrypted form travels in the JSON body's sign
		// field.
		String sign = ECAesCryptUtil.encryptData(key, nonce, data);
		Map<String, Object> body = new HashMap<>();
		body.put("sign", sign);
		String response = null;
		logger.info(String.format("ElectronicContractHelper---companyRegister(postappjson)---url:%s,signvalue:%s", sb.toString(), sign));
		try {
			response = HttpClientUtils.postAppJson(sb.toString(), null, body);
		} catch (Exception e) {
			throw new KDException(e, new ErrorCode("sys.base.companyRegisterError", ResManager.loadKDString("企业注册请求失败，请联系管理员。", "ElectronicContractHelper_1", BOS_PORTAL_PLUGIN)));
		}
		if(StringUtils.isBlank(response)){
			throw new KDException(new ErrorCode("sys.base.companyRegisterError", ResManager.loadKDString("企业注册请求失败，请联系管理员。", "ElectronicContractHelper_1", BOS_PORTAL_PLUGIN)));
		}		
		logger.info(RESPONSE + response);
		return response;
	}
	
	/**
	 * 公司用印上传
	 */
	public static String uploadSeal(String kdAppId,String key, Map<String, String> data, String companysealPath) {
		// Cuts a trailing version query, checking "?v" before "&v": "/img/seal.png?v=3" becomes
		// "/img/seal.png".
		if (companysealPath.contains("?v")){
			companysealPath = companysealPath.substring(0,companysealPath.indexOf("?v"));
		}else if(companysealPath.contains("&v")){
			companysealPath = companysealPath.substring(0,companysealPath.indexOf("&v"));
		}
		// File name after the last '/'; a path with no '/' is used whole.
		String subName = companysealPath.substring(companysealPath.lastIndexOf('/')+1);
		String templateName;
		// Keeps the name up to the last ".jpg" or ".png", so "seal.png.bak" becomes "seal.png";
		// any other name is rejected before any network call.
		if(subName.contains(".jpg")){
			templateName = subName.substring(0,subName.lastIndexOf(".jpg")+4);
		}else if(subName.contains(".png")){
			templateName = subName.substring(0,subName.lastIndexOf(".png")+4);
		}else {
			throw new KDException(new ErrorCode("ElectronicContractHelper---bizUploadSeal error", ResManager.loadKDString("请修改文件格式为jpg或png。", "ElectronicContractHelper_2", BOS_PORTAL_PLUGIN)));
		}
		// Requires exactly one dot: "seal.png" passes, "my.seal.png" splits into three parts and
		// is rejected.
		String[] split = templateName.split("\\.");
		if(split.length != 2){
			throw new KDException(new ErrorCode("ElectronicContractHelper---bizUploadSeal error", ResManager.loadKDString("服务器文件路径解析出错。", "ElectronicContractHelper_3", BOS_PORTAL_PLUGIN)));
		}
		StringBuilder uploadResponse = new StringBuilder();
		StringBuilder sb = new StringBuilder(getEcParamOrDefault(EC_URL_KEY, EC_URL_DEFAULT));
		sb.append(UPLOAD_URL);
		String nonce = UUID.randomUUID().toString().replace("-", "");
		sb.append(KD_APP_ID).append(kdAppId).append("&nonce=").append(nonce).append("&signType=AES");
		String sign = ECAesCryptUtil.encryptData(key, nonce, data);
		// Maps the stored path to a real path in the image file service; try-with-resources closes
		// the stream even when the upload fails.
		String realpath = FileServiceExtFactory.getImageFileServiceExt().getRealPath(companysealPath);
		try (InputStream is = FileServiceFactory.getImageFileService().getInputStream(realpath)) {
			MultipartUtility multipart = new MultipartUtility(sb.toString(), "UTF-8");			
			multipart.addHeaderField("User-Agent", "CodeJava");
			multipart.addHeaderField("Test-Header", "Header-Value");
			multipart.addFormField("description", "Cool Pictures");
			multipart.addFormField("keywords", "Java,upload,Spring");
			// The image bytes go as the file part named templateName, and the encrypted data
			// follows as the sign form field.
			multipart.addFilePart("file", is , templateName);
			multipart.addFormField("sign", sign);
			// finish completes the request and returns the reply lines, which are joined without
			// separators.
			List<String> response = multipart.finish();
			for (String line : response) {
				uploadResponse.append(line);
			}
		} catch (Exception e) {
			throw new KDException(e, new ErrorCode("sys.base.uploadSealError", ResManager.loadKDString("上传签章请求失败，请联系管理员。", "ElectronicContractHelper_4", BOS_PORTAL_PLUGIN)));
		}
		if(StringUtils.isBlank(uploadResponse.toString())){
			throw new KDException(new ErrorCode("sys.base.uploadSeal Error", ResManager.loadKDString("上传签章请求失败，请联系管理员。", "ElectronicContractHelper_4", BOS_PORTAL_PLUGIN)));
		}
		logger.info(RESPONSE + uploadResponse);
		return uploadResponse.toString();
	}
	
	/**
	 * 短信提醒
	 */
	public static String sendMessage(String kdAppId, String key, Map<String, String> data) {
		String nonce = UUID.randomUUID().toString().replace("-", "");
		// Encryption happens before the URL is built here, but the same nonce still goes into
		// both.
		String sign = ECAesCryptUtil.encryptData(key, nonce, data);
		StringBuilder sb = new StringBuilder(getEcParamOrDefault(EC_URL_KEY, EC_URL_DEFAULT));
		sb.append(SMS_URL);
		sb.append(KD_APP_ID).append(kdAppId).append("&nonce=").append(nonce).append("&signType=AES");
		Map<String, Object> body = new HashMap<>();
		body.put("sign", sign);
		String response = null;
		logger.info(String.format("ElectronicContractHelper---sendMessage(postappjson)---url:%s,signvalue:%s", sb.toString(), sign));
		try {
			// No blank check follows, so an empty or null reply is logged and returned to the
			// caller.
			response = HttpClientUtils.postAppJson(sb.toString(), null, body);
		} catch (Exception e) {
			throw new KDException(e, new ErrorCode("sys.base.sendMessageError", ResManager.loadKDString("短信推送失败，请联系管理员。", "ElectronicContractHelper_5", BOS_PORTAL_PLUGIN)));
		}
		logger.info(RESPONSE + response);
		return response;
	}

}
