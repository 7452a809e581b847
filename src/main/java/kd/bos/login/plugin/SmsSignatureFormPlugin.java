/*
 * Requests an SMS signature from a cloud platform when the form is saved. beforeDoOperation
 * requires a product instance code from the license info and reads the business license image as
 * Base64. createSign then posts the request with HMAC-signed headers built by sign. The returned
 * serialId is stored in signid. A missing code or an empty sign id cancels the save with a tip.
 */
package kd.bos.login.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.DisCardUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class SmsSignatureFormPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(SmsSignatureFormPlugin.class);
    private static final String SYSTEM_TYPE     = "bos-portal-plugin";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("update_status");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 获取产品实例码
        if (StringUtils.equals("save", formOperate.getOperateKey())) {
            Map<String, String> map = LicenseServiceHelper.getProductInfo();
            // A null or empty product map, or a blank prodInstCode, cancels the save before any
            // network call.
            if (MapUtils.isEmpty(map) || StringUtils.isBlank(map.get("prodInstCode"))) {
                this.getView().showTipNotification(ResManager.loadKDString("产品实例码不能为空。", "SmsSignatureFormPlugin_0", SYSTEM_TYPE));
                args.setCancel(true);
                return;
            }
            // 请求云平台
            String signName = this.getView().getModel().getValue("name")+"";
            // The businesslicense value is treated as a path in the image file service, and a null
            // value becomes the path "null".
            String businessLicenseImage = getBusinessLicenseImage(this.getView().getModel().getValue("businesslicense")+"");
            String signId = createSign(map.get("prodInstCode"), signName, businessLicenseImage);
            // createSign returns "" on every failure path, so each one ends here and cancels the
            // save.
            if(StringUtils.isBlank(signId)) {
                this.getView().showTipNotification(ResManager.loadKDString("签名申请失败。", "SmsSignatureFormPlugin_2", SYSTEM_TYPE));
                args.setCancel(true);
                return;
            }
            // The id is written through both the model and the data entity, so the value being
            // saved carries it.
            this.getView().getModel().setValue("signid", signId);
            this.getModel().getDataEntity().set("signid", signId);
        }
    }

    /**
     * 获取营业执照base64
     */
    private String getBusinessLicenseImage(String imagePath) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try {
            FileService imageFileService = FileServiceFactory.getImageFileService();
            inputStream = imageFileService.getInputStream(imagePath);
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Bytes are copied in 4096-byte chunks until read returns -1 at end of stream.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            byte[] imageBytes = baos.toByteArray();
            // Base64编码
            String base64Image = Base64.getEncoder().encodeToString(imageBytes);
            return base64Image;
        } catch (IOException e) {
            logger.info("getBusinessLicenseImage#", e);
        } finally {
            // Both streams are closed whether the read succeeded or not. Errors while closing are
            // dropped.
            try {
                if(inputStream != null) {
                    inputStream.close();
                }
                baos.close();
            } catch (IOException e) {
                DisCardUtil.discard();
            }
        }
        return null;
    }

    private String createSign(String prodInstCode, String signName, String businessLicenseImage) {
        try {
            // This is the base URL, and "/sms/sign/create" is appended to it below.
            String url = DefaultParameterService.getDefaultValueByKey("cloud_platform_sms_url");
            // 请求云平台创建签名
            String timestamp = System.currentTimeMillis() + "";
            Map<String,String> header = new HashMap<>(8);
            header.put("x-acgw-timestamp", timestamp);
            String nonce = kd.bos.login.utils.StringUtils.randomWord(32);
            header.put("x-acgw-nonce", nonce);
            String smsAppSrtInfo = DefaultParameterService.getDefaultValueByKey("login_business_app_config");
            // Without the app config there is no appId or secret to sign with, so no request is
            // sent.
            if (StringUtils.isBlank(smsAppSrtInfo)) {
                return "";
            }
            // The config JSON supplies appId for the header and appSrt as the HMAC key.
            Map<String, String> smsAppSrt = JSONUtils.cast(smsAppSrtInfo, HashMap.class);
            header.put("x-acgw-appid", smsAppSrt.get("appId"));
            // 参与签名的参数
            SortedMap<String, String> params = new TreeMap<>();
            header.put("x-acgw-sign", sign(smsAppSrt.get("appSrt"), timestamp, nonce, params));

            Map<String, Object> body = new HashMap<>(8);
            // The request user name is sent as the applicant phone.
            body.put("applicantPhone", RequestContext.get().getUserName());
            body.put("sn",prodInstCode);
            body.put("signName",signName);
            body.put("businessLicenseImage",businessLicenseImage);
            body.put("applyReason", ResManager.loadKDString("申请该签名用于发送验证码短信。", "SmsSignatureFormPlugin_1", SYSTEM_TYPE));
            // 向云平台申请短信签名 url:/sms/sign/create
            String responseData = HttpClientUtils.postAppJson(url + "/sms/sign/create", header, body);
            logger.info(responseData);
            if (StringUtils.isBlank(responseData)) {
                logger.info("createSign responseData is null ");
                return "";
            }
            JSONObject json = JSON.parseObject(responseData);
            // errcode is compared by its string form, so a numeric 0 and the string "0" both count
            // as success. On failure the server's description is shown, and the caller then adds
            // its own failure tip.
            if(!"0".equals(String.valueOf(json.get("errcode")))) {
                logger.info(responseData);
                this.getView().showTipNotification(json.get("description") + "");
                return "";
            }
            // A missing or empty data object counts as failure.
            if(!ObjectUtils.isNotEmpty(json.get("data"))) {
                return "";
            }
            JSONObject data = json.getJSONObject("data");
            return data.get("serialId")+"";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 签名
     *
     * @param appSecret appSecret
     * @param timestamp 时间戳
     * @param nonce 随机字符串
     * @param parames 参数
     * @return 签名
     */
    private static String sign(String appSecret, String timestamp, String nonce, SortedMap<String, String> parames) {
        // The signature is HMAC-SHA256 over timestamp + nonce + each non-empty parameter value in
        // key order, with the UTF-8 secret as key, Base64-encoded. For example, timestamp "123"
        // and nonce "xyz" with no parameters give the message "123xyz".
        StringBuilder sber = new StringBuilder();
        sber.append(timestamp).append(nonce);
        if (MapUtils.isNotEmpty(parames)) {
            parames.forEach((k, v) -> {
                if (org.apache.commons.lang.StringUtils.isNotEmpty(v)) {
                    //对参数值进行预处理
                    byte[] bytes = com.apusic.aas.util.codec.binary.StringUtils.getBytesUtf8(v);
                    // Each value is cut to its first 100 UTF-8 bytes before it is appended.
                    sber.append(new String(bytes, 0, Math.min(bytes.length, 100), StandardCharsets.UTF_8));
                }
            });
        }
        HmacUtils hmacUtils = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, com.apusic.aas.util.codec.binary.StringUtils.getBytesUtf8(appSecret));
        return com.apusic.aas.util.codec.binary.Base64.encodeBase64String(hmacUtils.hmac(com.apusic.aas.util.codec.binary.StringUtils.getBytesUtf8(sber.toString())));
    }
}
