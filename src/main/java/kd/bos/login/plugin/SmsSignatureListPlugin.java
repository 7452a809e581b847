/*
 * Keeps SMS signature records in step with their audit outcome on a cloud SMS platform. When the
 * update_status toolbar item is clicked, or when initialize is called, it checks that the license
 * reports a product instance code. It then loads every bos_sms_signature record whose status is
 * not "1" and asks getSignStatus for the platform's audit results. getSignStatus signs its request
 * with sign, using appId and appSrt from the login_business_app_config parameter, and returns a
 * map keyed by signature id. Records reported as pass become status "1", those reported as fail
 * become status "2" with the audit result as applyreason, and only changed records are saved.
 */
package kd.bos.login.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.apusic.aas.util.codec.binary.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 企业短信签名列表
 */
public class SmsSignatureListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(SmsSignatureListPlugin.class);

    private static final String SYSTEM_TYPE = "bos-portal-plugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers the toolbar keys that itemClick compares against.
        this.addItemClickListeners("update_status", "baritemap_del");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals("update_status", evt.getItemKey())) {
            Map<String, String> map = LicenseServiceHelper.getProductInfo();
            // A missing license map or a blank prodInstCode stops the sync before any load or HTTP
            // call, with only a tip shown.
            if (MapUtils.isEmpty(map) || StringUtils.isBlank(map.get("prodInstCode"))) {
                this.getView().showTipNotification(ResManager.loadKDString("产品实例码不能为空。",
                        "SmsSignatureFormPlugin_0", SYSTEM_TYPE, new Object[0]));
                return;
            }
            // Records already at status "1" are not reloaded, so a response can never move a
            // passed signature back.
            DynamicObject[] dataArray = BusinessDataServiceHelper.load("bos_sms_signature", "id,signid,status,applyreason",
                    new QFilter[]{new QFilter("status", "!=", "1")});
            // Returns null on any request, response or parsing failure, and an empty map when the
            // SMS app configuration is blank; both cases skip the loop.
            Map<String, Object> signStatusMap = getSignStatus(map.get("prodInstCode"));
            List<DynamicObject> list = new ArrayList<>(8);
            if (signStatusMap != null && signStatusMap.size() > 0) {
                for (DynamicObject data : dataArray) {
                    // Statuses other than pass and fail leave the record untouched and unsaved.
                    // Example: a response with signId S1, status fail and auditResult R sets S1's
                    // record to status "2" and applyreason R, read from key S1auditResult.
                    if ("pass".equals(signStatusMap.get(data.getString("signid")))) {
                        data.set("status", "1");
                        list.add(data);
                    } else if ("fail".equals(signStatusMap.get(data.getString("signid")))) {
                        data.set("status", "2");
                        data.set("applyreason", signStatusMap.get(data.getString("signid") + "auditResult"));
                        list.add(data);
                    }
                }
            }
            if (list != null && list.size() > 0) {
                SaveServiceHelper.update(list.toArray(new DynamicObject[list.size()]));
            }
            // Success shows for any non-null map, including the empty one from a blank
            // configuration and a run that changed nothing; a null result shows nothing here.
            if (signStatusMap != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("数据更新成功。",
                        "SmsSignatureListPlugin_0", SYSTEM_TYPE, new Object[0]));
            }
            this.getView().updateView();
        } else if (StringUtils.equals("baritemap_del", evt.getItemKey())) {

        }
    }

    /**
     * @Description 获取签名的审核状态及审核结果
     */
    private Map<String, Object> getSignStatus(String prodInstCode) {
        // Posts a signed request to the /sms/sign/batch path under the cloud_platform_sms_url
        // parameter and flattens the returned signList into one map. Each signId maps to its
        // auditStatus, and signId followed by auditResult maps to its auditResult, so signId S1
        // gives keys S1 and S1auditResult. Any exception is logged and yields null.
        try {
            Map<String, Object> result = new HashMap<>(8);
            String url = DefaultParameterService.getDefaultValueByKey("cloud_platform_sms_url");//获取云平台地址
            // Millisecond timestamp; the same string goes into the header and into the signature,
            // so the two must match.
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> header = new HashMap<>(8);
            header.put("x-acgw-timestamp", timestamp);
            String nonce = kd.bos.login.utils.StringUtils.randomWord(32);
            header.put("x-acgw-nonce", nonce);
            String smsAppSrtInfo = DefaultParameterService.getDefaultValueByKey("login_business_app_config");// 获取短信应用配置
            if (StringUtils.isBlank(smsAppSrtInfo)) {
                return result;
            }
            // The configuration is JSON holding appId, sent as x-acgw-appid, and appSrt, used only
            // as the HMAC key.
            Map<String, String> smsAppSrt = (Map<String, String>) JSONUtils.cast(smsAppSrtInfo, HashMap.class);
            header.put("x-acgw-appid", smsAppSrt.get("appId"));
            // The map stays empty, so the signature covers just timestamp and nonce.
            SortedMap<String, String> params = new TreeMap<>();
            header.put("x-acgw-sign", sign(smsAppSrt.get("appSrt"), timestamp, nonce, params));
            Map<String, Object> body = new HashMap<>(8);
            body.put("count", 100);
            String responseData = HttpClientUtils.postAppJson(url + "/sms/sign/batch", header, body);
            if (StringUtils.isBlank(responseData)) {
                logger.info("getSignStatus responseData is null ");
                return null;
            }
            JSONObject json = JSON.parseObject(responseData);
            // errcode is compared as text, so numeric 0 and string "0" both pass; a missing
            // errcode becomes "null" and fails, showing the response description as a tip.
            if (!"0".equals(String.valueOf(json.get("errcode")))) {
                logger.info(responseData);
                this.getView().showTipNotification(json.get("description") + "");
                return null;
            }
            // Null or empty data returns null, so callers save nothing and no success message
            // appears.
            if (!ObjectUtils.isNotEmpty(json.get("data"))) {
                return null;
            }
            // A missing signList gives null here and the size call throws, which the catch turns
            // into a null result.
            JSONArray array = json.getJSONObject("data").getJSONArray("signList");
            for (int i = 0; i < array.size(); i++) {
                json = array.getJSONObject(i);
                result.put(json.getString("signId"), json.getString("auditStatus"));
                result.put(json.getString("signId") + "auditResult", json.getString("auditResult"));
            }
            return result;
        } catch (Exception ex) {
            logger.error("getSignStatus error", ex);
            return null;
        }
    }

    /**
     * 签名
     */
    private static String sign(String appSecret, String timestamp, String nonce, SortedMap<String, String> params) {
        // The message is timestamp, then nonce, then each non-empty parameter value in key order
        // from the sorted map, each cut to at most its first 100 UTF-8 bytes. The HMAC-SHA256 of
        // that text, keyed with the UTF-8 secret, is returned as Base64. Example: timestamp T and
        // nonce N with no parameters sign exactly TN.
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
     * Runs the same status sync as the update_status item, but returns silently without a product
     * instance code and shows no success message or refresh; getSignStatus can still show its
     * error tip.
     */
    public void initialize() {
        Map<String, String> map = LicenseServiceHelper.getProductInfo();
        if (MapUtils.isEmpty(map) || StringUtils.isBlank(map.get("prodInstCode"))) {
            return;
        }
        DynamicObject[] dataArray = BusinessDataServiceHelper.load("bos_sms_signature", "id,signid,status,applyreason",
                new QFilter[]{new QFilter("status", "!=", "1")});
        Map<String, Object> signStatusMap = getSignStatus(map.get("prodInstCode"));
        List<DynamicObject> list = new ArrayList<>(8);
        if (signStatusMap != null && signStatusMap.size() > 0) {
            for (DynamicObject data : dataArray) {
                if ("pass".equals(signStatusMap.get(data.getString("signid")))) {
                    data.set("status", "1");
                    list.add(data);
                } else if ("fail".equals(signStatusMap.get(data.getString("signid")))) {
                    data.set("status", "2");
                    data.set("applyreason", signStatusMap.get(data.getString("signid") + "auditResult"));
                    list.add(data);
                }
            }
        }
        if (list != null && list.size() > 0) {
            SaveServiceHelper.update(list.toArray(new DynamicObject[list.size()]));
        }
    }
}
