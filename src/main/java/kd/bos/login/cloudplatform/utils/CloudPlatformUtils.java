/*
 * Static helpers that call a cloud platform's HTTP APIs to create an app, read its secret, and
 * bind, unbind and verify accounts. Each call builds headers through getHeader, which adds a
 * millisecond timestamp, a 32-character nonce, an app id and an HMAC-SHA256 signature keyed by
 * either the seed secret (type "1") or the app secret. It then posts a JSON body through
 * HttpClientUtils and copies errcode, description and data from the response into a
 * CloudPlatformResult. Every caller of getHeader passes a new empty TreeMap, so those signatures
 * cover only the timestamp and nonce. Phone and email values are RSA-OAEP encrypted before
 * sending. createQRcode returns a signed URL instead of calling out, and decryptGCM decrypts
 * AES-GCM payloads.
 */
package kd.bos.login.cloudplatform.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.apusic.aas.util.codec.binary.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cloudplatform.model.CloudPlatformConfigInfo;
import kd.bos.login.cloudplatform.model.CloudPlatformResult;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class CloudPlatformUtils {
	
	private static Log logger = LogFactory.getLog(CloudPlatformUtils.class);
	
	/**
	 * Response field names shared by all the calls; errcode "0" marks success.
	 */
	public static final String ERRCODE = "errcode";
	public static final String DESCRIPTION = "description";

	  /**
     * RSA加解密算法
     */
    private static final String RSA_METHOD = "RSA";

    /**
     * RSA编码模式
     */
    private static final String RSA_ENCODE_MODE = "RSA/ECB/OAEPPadding";

    /**
     * RSA-OAEP加解密 摘要算法名称
     */
    private static final String RSA_OAEP_MD_NAME = "SHA-256";
    private static final String RSA_OAEP_MG_NAME = "MGF1";
   
    /**
     * Both the OAEP digest and the MGF1 digest are set to SHA-256 with the default empty label.
     * Without this spec, "RSA/ECB/OAEPPadding" falls back to provider defaults, and the receiver
     * must decrypt with the same parameters.
     */
    private static final OAEPParameterSpec OAEP_PARAMETER_SPEC = new OAEPParameterSpec(RSA_OAEP_MD_NAME,
            RSA_OAEP_MG_NAME, new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT);
	/**
	 * Uses the seed credentials. The body is built only from the first product in the list, so an
	 * empty list throws IndexOutOfBoundsException. On success the result's data is the new app id.
	 */
	public static CloudPlatformResult createAppSecretByCloudPlatform(CloudPlatformConfigInfo cloudPlatformConfigInfo,List<Map<String, String>> productList)  throws IOException, InterruptedException {
		CloudPlatformResult cloudPlatformResult=new CloudPlatformResult();
		SortedMap<String, String> params = new TreeMap<>();
		Map<String, String> header = getHeader(cloudPlatformConfigInfo, params,"1");
		Map<String, Object> body = getBody(cloudPlatformConfigInfo,productList.get(0));
        String response =HttpClientUtils.postAppJson(cloudPlatformConfigInfo.getUrl() + "/seedapi/seedService/createApp", header, body);
        
        
        // The whole response body is written to the log.
        logger.info(response);
        if(StringUtils.isNotBlank(response)) {
        	// An unparseable response gives null here, and the result is returned with nothing
        	// set. A blank response likewise returns an empty result.
        	Map<String, Object> result=(Map<String, Object>) JSONUtils.cast(response, HashMap.class);
        	if(result==null) {
        		return cloudPlatformResult;
        	}
        	cloudPlatformResult.setErrCode(String.valueOf(result.get(ERRCODE)));
        	// Comparing the String.valueOf form makes a numeric 0 and the string "0" both count as
        	// success. A missing errcode becomes "null" and takes the error branch.
        	if(result!=null&&"0".equals(String.valueOf(result.get(ERRCODE)))) {
        		result=(Map<String, Object>)  result.get("data");
        		// Concatenating with "" turns a missing id into the text "null" instead of
        		// throwing.
        		cloudPlatformResult.setData(result.get("id")+"");
        	}
        	else {
        		cloudPlatformResult.setMessage(String.valueOf(result.get(DESCRIPTION)));
        	}
        	
        }
		return cloudPlatformResult;
		
	}
	
	/**
	 * Uses the seed credentials to fetch the app created by createAppSecretByCloudPlatform,
	 * returning the first element's appInfo as a JSON string.
	 */
	public static CloudPlatformResult getAppSecretByCloudPlatform(CloudPlatformConfigInfo cloudPlatformConfigInfo,String createAppId) throws IOException, InterruptedException {
		CloudPlatformResult cloudPlatformResult=new CloudPlatformResult();
		SortedMap<String, String> params = new TreeMap<>();
		Map<String, String> header = getHeader(cloudPlatformConfigInfo, params,"1");
		Map<String, Object> body = new HashMap<>(8);
		body.put("id", createAppId);
        String response =HttpClientUtils.postAppJson(cloudPlatformConfigInfo.getUrl() + "/seedapi/seedService/getApp", header, body);
        // 响应中包含应用密钥，不记录原文
        logger.info("getApp response received.");
        
        if(StringUtils.isNotBlank(response)) {
        	JSONObject json = JSON.parseObject(response);
        	cloudPlatformResult.setErrCode(json.getString(ERRCODE));
        	
        	if("0".equals(json.getString("errcode"))) {
        		JSONArray array=json.getJSONArray("data");
        		// Only the first array element is read, so an empty data array throws.
        		json = array.getJSONObject(0).getJSONObject("appInfo");
        		// The secret value is moved to the key "appSrt" before the JSON is returned, so
        		// callers must read "appSrt".
        		json.put("appSrt", json.getString("secret"));
        		json.remove("secret");
        		cloudPlatformResult.setData(json.toJSONString());
        	}
        	else {
        		cloudPlatformResult.setMessage(json.getString(DESCRIPTION));
        	}
        			
        }
		return cloudPlatformResult;
	}

	/**
	 * Uses the app credentials. The result carries only errcode and, on failure, a message; no
	 * data is set.
	 */
	public static CloudPlatformResult sendVcodeByCloudPlatform(CloudPlatformConfigInfo cloudPlatformConfigInfo,
			Map<String, Object> body) throws Exception, InterruptedException {
		CloudPlatformResult cloudPlatformResult=new CloudPlatformResult();
		SortedMap<String, String> params = new TreeMap<>();
		Map<String, String> header = getHeader(cloudPlatformConfigInfo, params);
        // The configured public key is read even when body is null; it must be the Base64 form
        // that encryptByOAEP expects.
        String publicKeyStr = DefaultParameterService.getDefaultValueByKey("bos_svc_cloud_platform_str");
		if(body != null) {
			if(body.get("phone") != null) {
				// The caller's map is overwritten in place with ciphertext, so reusing the same
				// map for a second call encrypts the ciphertext again.
				body.put("phone", encryptByOAEP(publicKeyStr,body.get("phone").toString()));
			}
			if(body.get("email") != null) {
				body.put("email", encryptByOAEP(publicKeyStr,body.get("email").toString()));
			}
		}
		String response =HttpClientUtils.postAppJson(cloudPlatformConfigInfo.getServiceUrl() + "/api/user/sendVcode", header,
				body);
		logger.info(response);
		if(StringUtils.isNotBlank(response)) {
			JSONObject json = JSON.parseObject(response);
			if(!"0".equals(json.getString("errcode"))) {
				cloudPlatformResult.setMessage(json.getString(DESCRIPTION));
			}
			cloudPlatformResult.setErrCode(json.getString(ERRCODE));
		}
		return cloudPlatformResult;
	}

	/**
	 * Uses the app credentials. On success the response's data object is re-serialized into the
	 * result's data string.
	 */
	public static CloudPlatformResult bindCloudAccountByCloudPlatform(CloudPlatformConfigInfo cloudPlatformConfigInfo,
			Map<String, Object> body) throws IOException, InterruptedException {
		CloudPlatformResult cloudPlatformResult=new CloudPlatformResult();
		SortedMap<String, String> params = new TreeMap<>();
		Map<String, String> header = getHeader(cloudPlatformConfigInfo, params);
		String response = HttpClientUtils
				.postAppJson(cloudPlatformConfigInfo.getServiceUrl() + "/api/user/bindCloudAccount", header, body);
		logger.info(response);
        if(StringUtils.isNotBlank(response)) {
        	JSONObject json = JSON.parseObject(response);
        	cloudPlatformResult.setErrCode(json.getString(ERRCODE));
        	if("0".equals(json.getString("errcode"))) {
        		json = json.getJSONObject("data");
        		cloudPlatformResult.setData(json.toJSONString());
        	}
        	else {
        		cloudPlatformResult.setMessage(json.getString(DESCRIPTION));
        	}
        			
        }
		return cloudPlatformResult;
	}

	/**
	 * Unlike the bind call, only errcode and the failure message are kept.
	 */
	public static CloudPlatformResult unbindCloudAccountByCloudPlatform(CloudPlatformConfigInfo cloudPlatformConfigInfo,
			Map<String, Object> body) throws IOException, InterruptedException {
		CloudPlatformResult cloudPlatformResult=new CloudPlatformResult();
		SortedMap<String, String> params = new TreeMap<>();
		Map<String, String> header = getHeader(cloudPlatformConfigInfo, params);
		String response = HttpClientUtils
				.postAppJson(cloudPlatformConfigInfo.getServiceUrl() + "/api/user/unbindCloudAccount", header, body);
		logger.info(response);
		if(StringUtils.isNotBlank(response)) {
			JSONObject json = JSON.parseObject(response);
			if(!"0".equals(json.getString("errcode"))) {
				cloudPlatformResult.setMessage(json.getString(DESCRIPTION));
			}
			cloudPlatformResult.setErrCode(json.getString(ERRCODE));
		}
		return cloudPlatformResult;
	}

	/**
	 * Same request and response handling as the bind call, against the verifyIdentity endpoint.
	 */
	public static CloudPlatformResult verifyIdentityByCloudPlatform(CloudPlatformConfigInfo cloudPlatformConfigInfo,
			Map<String, Object> body) throws IOException, InterruptedException {
		CloudPlatformResult cloudPlatformResult=new CloudPlatformResult();
		SortedMap<String, String> params = new TreeMap<>();
		Map<String, String> header = getHeader(cloudPlatformConfigInfo, params);
		String response =HttpClientUtils.postAppJson(cloudPlatformConfigInfo.getServiceUrl() + "/api/user/verifyIdentity", header, body);
        logger.info(response);
        if(StringUtils.isNotBlank(response)) {
        	JSONObject json = JSON.parseObject(response);
        	cloudPlatformResult.setErrCode(json.getString(ERRCODE));
        	if("0".equals(json.getString("errcode"))) {
        		json = json.getJSONObject("data");
        		cloudPlatformResult.setData(json.toJSONString());
        	}
        	else {
        		cloudPlatformResult.setMessage(json.getString(DESCRIPTION));
        	}
        			
        }
		return cloudPlatformResult;
	}

	/**
	 * Encrypts phone and email like sendVcodeByCloudPlatform, but reads the public key only when
	 * body is non-null, and it also returns the data object.
	 */
	public static CloudPlatformResult getBindCodeByCloudPlatform(CloudPlatformConfigInfo cloudPlatformConfigInfo,
			Map<String, Object> body) throws Exception, InterruptedException {
		CloudPlatformResult cloudPlatformResult=new CloudPlatformResult();
		SortedMap<String, String> params = new TreeMap<>();
		Map<String, String> header = getHeader(cloudPlatformConfigInfo, params);
		if(body != null) {
			String publicKeyStr = DefaultParameterService.getDefaultValueByKey("bos_svc_cloud_platform_str");
			if(body.get("phone") != null) {
				body.put("phone", encryptByOAEP(publicKeyStr,body.get("phone").toString()));
			}
			if(body.get("email") != null) {
				body.put("email", encryptByOAEP(publicKeyStr,body.get("email").toString()));
			}
		}
		String response =HttpClientUtils.postAppJson(cloudPlatformConfigInfo.getServiceUrl() + "/api/user/getBindCode", header, body);
        logger.info(response);
        if(StringUtils.isNotBlank(response)) {
        	JSONObject json = JSON.parseObject(response);
        	cloudPlatformResult.setErrCode(json.getString(ERRCODE));
        	if("0".equals(json.getString("errcode"))) {
        		json = json.getJSONObject("data");
        		cloudPlatformResult.setData(json.toJSONString());
        	}
        	else {
        		cloudPlatformResult.setMessage(json.getString(DESCRIPTION));
        	}
        	
        }
		return cloudPlatformResult;
	}

	/**
	 * Same pattern as the bind call: app credentials, and data returned as a JSON string on
	 * errcode "0".
	 */
	public static CloudPlatformResult identity2codeByCloudPlatform(CloudPlatformConfigInfo cloudPlatformConfigInfo,
			Map<String, Object> body) throws IOException, InterruptedException {
		CloudPlatformResult cloudPlatformResult=new CloudPlatformResult();
		SortedMap<String, String> params = new TreeMap<>();
		Map<String, String> header = getHeader(cloudPlatformConfigInfo, params);
		String response =HttpClientUtils.postAppJson(cloudPlatformConfigInfo.getServiceUrl() + "/api/user/identity2code", header, body);
        logger.info(response);
        if(StringUtils.isNotBlank(response)) {
        	JSONObject json = JSON.parseObject(response);
        	cloudPlatformResult.setErrCode(json.getString(ERRCODE));
        	if("0".equals(json.getString("errcode"))) {
        		json = json.getJSONObject("data");
        		cloudPlatformResult.setData(json.toJSONString());
        	}
        	else {
        		cloudPlatformResult.setMessage(json.getString(DESCRIPTION));
        	}
        			
        }
		return cloudPlatformResult;
	}

	/**
	 * Same pattern as the bind call, against the refreshIdentity endpoint.
	 */
	public static CloudPlatformResult refreshIdentityByCloudPlatform(CloudPlatformConfigInfo cloudPlatformConfigInfo,
			Map<String, Object> body) throws IOException, InterruptedException {
		CloudPlatformResult cloudPlatformResult=new CloudPlatformResult();
		SortedMap<String, String> params = new TreeMap<>();
		Map<String, String> header = getHeader(cloudPlatformConfigInfo, params);
		String response =HttpClientUtils.postAppJson(cloudPlatformConfigInfo.getServiceUrl() + "/api/user/refreshIdentity", header, body);
        logger.info(response);
        if(StringUtils.isNotBlank(response)) {
        	JSONObject json = JSON.parseObject(response);
        	cloudPlatformResult.setErrCode(json.getString(ERRCODE));
        	if("0".equals(json.getString("errcode"))) {
        		json = json.getJSONObject("data");
        		cloudPlatformResult.setData(json.toJSONString());
        	}
        	else {
        		cloudPlatformResult.setMessage(json.getString(DESCRIPTION));
        	}
        			
        }
		return cloudPlatformResult;
	}

	/**
	 * 生成QR码
	 */
	@SuppressWarnings("unused")
	public static String createQRcode(CloudPlatformConfigInfo cloudPlatformConfigInfo,Map<String, Object> body) throws IOException, InterruptedException  {
		// Builds a bind URL with each body entry appended as "&key=value", so the query begins
		// with "?&". For body {a:"1", b:"2"}, the URL is
		// "...bind?&a=1&b=2&timestamp=T&nonce=N&sign=S" (entry order follows the body map), and S
		// signs "T"+"N"+"1"+"2", because the TreeMap sorts the signed values by key. A null body
		// throws NullPointerException.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(cloudPlatformConfigInfo.getServiceUrl());
		stringBuilder.append("/portal/erp/bind?");
		SortedMap<String, String> params = new TreeMap<>();
		for (Map.Entry<String, Object> entry : body.entrySet()) {
			stringBuilder.append("&").append(entry.getKey()).append("=")
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			params.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		String timestamp = System.currentTimeMillis() + "";
		stringBuilder.append("&timestamp=").append(timestamp);
		String nonce = kd.bos.util.StringUtils.randomWord(32);
		stringBuilder.append("&nonce=").append(nonce);

		
		// The Base64 signature is URL-encoded because Base64 can contain '+', '/' and '='.
		stringBuilder.append("&sign=").append(
				URLEncoder.encode(sign(cloudPlatformConfigInfo.getSeedStr(), timestamp, nonce, params), "UTF-8"));
		return stringBuilder.toString();
	}

	/**
	 * With a null type, the three-argument overload signs with the app id and app secret.
	 */
	private static Map<String, String> getHeader(CloudPlatformConfigInfo cloudPlatformConfigInfo, SortedMap<String, String> params) {
		return getHeader(cloudPlatformConfigInfo, params,null);
	}
	
	/**
	 * Builds a body with one prodList entry that pairs the configured serviceId with the product's
	 * productNo, softwareCode and prodInstCode, sent as code, swCode and instanceCode.
	 */
	private static Map<String, Object> getBody(CloudPlatformConfigInfo cloudPlatformConfigInfo, Map<String, String> product) {
		Map<String, Object> body = new HashMap<>(8);
		body.put("prodLine", "C05");
		List<Map<String, Object>> list = new ArrayList<>(8);
		Map<String, Object> map = new HashMap<>(8);
		map.put("serviceId", cloudPlatformConfigInfo.getServiceId());
		Map<String, String> param = new HashMap<>(8);
		param.put("code", product.get("productNo"));
		param.put("swCode", product.get("softwareCode"));
		param.put("instanceCode", product.get("prodInstCode"));
		map.put("prodInfo", param);
		list.add(map);
		body.put("prodList", list);
		return body;
	}
	
	/**
	 * The signed string is timestamp + nonce + each non-empty value in ascending key order; keys
	 * themselves are not included. Each value is cut to its first 100 UTF-8 bytes, so a
	 * 150-character ASCII value contributes its first 100 characters. A cut through a multi-byte
	 * character decodes to a replacement character. The HMAC-SHA256 uses the UTF-8 bytes of
	 * appSecret as key and is returned as Base64.
	 */
	private static String sign(String appSecret, String timestamp,String nonce,SortedMap<String, String> params) {
		
		StringBuilder sber = new StringBuilder();
		sber.append(timestamp).append(nonce);

		if (MapUtils.isNotEmpty(params)) {
			params.forEach((k, v) -> {
				if (org.apache.commons.lang.StringUtils.isNotEmpty(v)) {
					byte[] bytes = com.apusic.aas.util.codec.binary.StringUtils.getBytesUtf8(v);
					sber.append(new String(bytes, 0, Math.min(bytes.length, 100), StandardCharsets.UTF_8));
				}
			});
		}

		return Base64.encodeBase64String(new HmacUtils(HmacAlgorithms.HMAC_SHA_256,
				com.apusic.aas.util.codec.binary.StringUtils.getBytesUtf8(appSecret))
				.hmac(com.apusic.aas.util.codec.binary.StringUtils.getBytesUtf8(sber.toString())));
	}
	
	/**
	 * The decoded input is split into a 16-byte IV and the remaining ciphertext with its 128-bit
	 * tag. Input shorter than 16 bytes fails when the content array is sized, and a wrong key or
	 * altered data makes doFinal throw. The plaintext is decoded as UTF-8.
	 */
	public static String decryptGCM(String key,String ciphertext) throws Exception {
		 byte[]  encrypted = java.util.Base64.getDecoder().decode(ciphertext);
		 byte[] iv =new byte[16];
		 byte[] content=new byte[encrypted.length-iv.length];
		 System.arraycopy(encrypted, 0, iv, 0, iv.length);   
		 System.arraycopy(encrypted, iv.length, content, 0, content.length);   
		 Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		 // The key string's bytes (platform default charset) are used directly as the AES key, so
		 // there must be 16, 24 or 32 of them.
		 SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
		 GCMParameterSpec spec =new GCMParameterSpec(128, iv);
		 cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
		 byte[] plainText = cipher.doFinal(content);		 
		 return new String(plainText,"utf-8");
	}
	
	/**
     * 使用RSA-OAEP加密算法对数据进行加密
     *
     * @param publicKeyString 接口提供方的公钥【仅是公钥内容的Base64编码，前后不包含"-----BEGIN PUBLIC KEY-----"】
     * @param data            待加密的数据
     * @return 加密后的字符串
     */
    private static String encryptByOAEP(String publicKeyString, String data) throws Exception {
        try {
            // The key text must decode to an X.509 SubjectPublicKeyInfo structure, or
            // generatePublic throws.
            byte[] publicKeyBytes = java.util.Base64.getDecoder().decode(publicKeyString);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA_METHOD);
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Cipher oaepFromInit = Cipher.getInstance(RSA_ENCODE_MODE);
            oaepFromInit.init(Cipher.ENCRYPT_MODE, publicKey, OAEP_PARAMETER_SPEC);
            // RSA-OAEP with SHA-256 limits the input: with a 2048-bit key, at most 256 − 2·32 − 2
            // = 190 bytes, so longer data makes doFinal throw.
            byte[] encryptedData = oaepFromInit.doFinal(data.getBytes());
            return java.util.Base64.getEncoder().encodeToString(encryptedData);
        } catch (Exception exception) {
            throw exception;
        }
    }
    
    
    /**
     * Type "1" selects the seed id and seed secret; any other value, including null, selects the
     * app id and app secret. The same timestamp and nonce go into both the headers and the
     * signature, so the server can recompute it.
     */
    private static Map<String, String> getHeader(CloudPlatformConfigInfo cloudPlatformConfigInfo, SortedMap<String, String> params,String type) {
		Map<String, String> header = new HashMap<>(8);
		String timestamp = System.currentTimeMillis() + "";
		header.put("x-acgw-timestamp", timestamp);
		String nonce = kd.bos.util.StringUtils.randomWord(32);
		header.put("x-acgw-nonce", nonce);
		if("1".equals(type)) {
			header.put("x-acgw-appid", cloudPlatformConfigInfo.getSeedId());
			header.put("x-acgw-sign", sign(cloudPlatformConfigInfo.getSeedStr(), timestamp, nonce, params));
		}else {
			header.put("x-acgw-appid", cloudPlatformConfigInfo.getAppId());
			header.put("x-acgw-sign", sign(cloudPlatformConfigInfo.getAppStr(), timestamp, nonce, params));
		}
		
		return header;
	}
    
	/**
	 * Sends a getApp request with the seed credentials and ignores the response. Success is set
	 * whenever the post returns without throwing; network failures reach the caller as exceptions.
	 */
	public static CloudPlatformResult checkNetWork(CloudPlatformConfigInfo cloudPlatformConfigInfo,
			String createAppId) throws Exception, InterruptedException {
		CloudPlatformResult cloudPlatformResult=new CloudPlatformResult();
		SortedMap<String, String> params = new TreeMap<>();
		Map<String, String> header = getHeader(cloudPlatformConfigInfo, params,"1");
		Map<String, Object> body = new HashMap<>(8);
		body.put("id", createAppId);
        HttpClientUtils.postAppJson(cloudPlatformConfigInfo.getUrl() + "/seedapi/seedService/getApp", header, body);
        cloudPlatformResult.setSuccess(true);
		return cloudPlatformResult;
	}
        
}
