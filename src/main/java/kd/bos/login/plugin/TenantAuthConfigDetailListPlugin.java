/*
 * Builds and runs the distribution of tenant authorization configs to one another. On open,
 * afterCreateNewData takes the ids passed as tenantAuthConfigPks and fills the entry grid with one
 * row per pair of a selected config and each other config, reusing stored
 * tenant_auth_config_detail records or creating unsaved ones with status "0". Clicking
 * distribut_btn logs in to each config's url with getAccessToken and posts the list of all other
 * configs to it through dispenseData. For each target that accepts, it sets distributnum and
 * records new detail rows with status "1". Updates and inserts are collected across all targets
 * and saved together before the parent view refreshes and the form closes.
 */
package kd.bos.login.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.DisCardUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 租户授权配置分发明细
 */
public class TenantAuthConfigDetailListPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(TenantAuthConfigDetailListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("distribut_btn", "distribut");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // With type "detail" the cancel and distribute buttons are hidden and confirm is shown;
        // any other value only hides confirm.
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        Object tenantAuthConfigPks = this.getView().getFormShowParameter().getCustomParam("tenantAuthConfigPks");
        if (tenantAuthConfigPks != null) {
            // The custom parameter is cast to a list of config ids; only those configs become the
            // source side of the rows.
            List<Long> ids = (List<Long>) tenantAuthConfigPks;
            DynamicObject[] tenantAuthConfigArray = BusinessDataServiceHelper.load("tenant_auth_config",
                    "id,url,accountid,appid,appsecret,systemname,userflag,thirduser,distributnum",
                    new QFilter[]{new QFilter("id", "in", ids)});
            if (tenantAuthConfigArray != null && tenantAuthConfigArray.length > 0) {
                // All detail records are loaded, unfiltered, so that loadEntryentity can match
                // pairs that already exist.
                DynamicObject[] tenantConfigDetailList = BusinessDataServiceHelper.load("tenant_auth_config_detail",
                        "id,tenantconfigid,authtenantconfigid,distribut_status,distributdate", null);
                loadEntryentity(tenantAuthConfigArray, tenantConfigDetailList);
            }
        }
        if ("detail".equals(type)) {
            this.getView().setVisible(false, new String[]{"buttonap_cancel", "distribut_btn"});
            this.getView().setVisible(true, new String[]{"buttonap_confirm"});
        } else {
            this.getView().setVisible(false, new String[]{"buttonap_confirm"});
        }

        this.getView().updateView();
    }

    /***
     * @Description 加载分录
     *
     * @param tenantAuthConfigArray 租户列表
     * @param tenantConfigDetailList 已存在的配置
     */
    private void loadEntryentity(DynamicObject[] tenantAuthConfigArray, DynamicObject[] tenantConfigDetailList) {
        List<DynamicObject> list = new ArrayList<>(8);
        Map<String, DynamicObject> tenantConfigDetailMap = new HashMap<>(8);
        for (DynamicObject tenantConfigDetail : tenantConfigDetailList) {
            // The key is the source id text followed by the target id text; records missing either
            // reference stay out of the map and are never reused.
            if (tenantConfigDetail.get("tenantconfigid") != null && tenantConfigDetail.get("authtenantconfigid") != null) {
                tenantConfigDetailMap.put(tenantConfigDetail.getString("tenantconfigid.id") + tenantConfigDetail.getString("authtenantconfigid.id"), tenantConfigDetail);
            }
        }
        DynamicObject[] allConfigArray = BusinessDataServiceHelper.load("tenant_auth_config",
                "id,url,accountid,appid,appsecret,systemname,userflag,thirduser,distributnum", null);
        // Pairs each selected config with every stored config, selected or not, skipping itself.
        // Example: selecting A with A, B and C stored gives rows A-B and A-C, each taken from the
        // stored detail if one exists.
        for (DynamicObject tenantAuthConfig : tenantAuthConfigArray) {
            for (DynamicObject data : allConfigArray) {
                String tenantConfigId = tenantAuthConfig.getString("id");
                String authTenantConfigId = data.getString("id");
                if (!StringUtils.isBlank(tenantConfigId) && !tenantConfigId.equals(authTenantConfigId)) {
                    if (tenantConfigDetailMap.containsKey(tenantConfigId + authTenantConfigId)) {
                        list.add(tenantConfigDetailMap.get(tenantConfigId + authTenantConfigId));
                    }else {
                        // New pairs exist in memory only and are not saved here; status "0" sets
                        // them apart from the "1" written after a successful distribution.
                        DynamicObject authConfigDetail = BusinessDataServiceHelper.newDynamicObject("tenant_auth_config_detail");
                        authConfigDetail.set("tenantconfigid", tenantAuthConfig);
                        authConfigDetail.set("authtenantconfigid", data);
                        authConfigDetail.set("distribut_status", "0");
                        list.add(authConfigDetail);
                    }
                }
            }
        }
        fillData(list);
    }

    private void fillData(List<DynamicObject> list) {
        IDataModel model = this.getModel();
        for (DynamicObject data : list) {
            // Each row is appended, then filled between beginInit and endInit; values are read
            // through the referenced configs, so a row shows names and account ids of both sides.
            int newEntryRow = model.createNewEntryRow("entryentity");
            this.getModel().beginInit();
            model.setValue("distribut_tenant", data.get("tenantconfigid.systemname"), newEntryRow);
            model.setValue("accountid", data.get("tenantconfigid.accountid"), newEntryRow);
            model.setValue("distribut_status", data.get("distribut_status"), newEntryRow);
            model.setValue("auth_tenant", data.get("authtenantconfigid.systemname"), newEntryRow);
            model.setValue("auth_accountid", data.get("authtenantconfigid.accountid"), newEntryRow);
            model.setValue("auth_appid", data.get("authtenantconfigid.appid"), newEntryRow);
            // New pairs have no distributdate, so their date cell stays empty.
            if (data.get("distributdate")!=null){
                model.setValue("distributdate", data.get("distributdate"), newEntryRow);
            }
            this.getModel().endInit();
        }
        this.getView().updateView("entryentity");
        // Clears the changed flag so the rows filled on open do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("distribut_btn".equals(key)) {
            List<DynamicObject> configDetailInsertList = new ArrayList<>(8);
            List<DynamicObject> tenantconfigUpdateList = new ArrayList<>(8);
            // Every config is both a target to call and part of the payload sent to the others,
            // whatever was selected when the form opened.
            DynamicObject[] tenantConfig = BusinessDataServiceHelper.load("tenant_auth_config",
                    "id,url,accountid,appid,appsecret,systemname,userflag,thirduser,distributnum", null);
            DynamicObject[] tenantConfigDetailList = BusinessDataServiceHelper.load("tenant_auth_config_detail",
                    "id,tenantconfigid,authtenantconfigid,distribut_status,distributdate", null);

            Map<String, DynamicObject> tenantConfigDetailMap = new HashMap<>(8);
            for (DynamicObject tenantConfigDetail : tenantConfigDetailList) {
                if (tenantConfigDetail.get("tenantconfigid") != null && tenantConfigDetail.get("authtenantconfigid") != null) {
                    // Same pair key as in loadEntryentity; the map needs no update during the
                    // loop, since each source-target pair comes up only once.
                    tenantConfigDetailMap.put(tenantConfigDetail.getString("tenantconfigid.id") + tenantConfigDetail.get("authtenantconfigid.id"), tenantConfigDetail);
                }
            }
            for (DynamicObject dynamicObject : tenantConfig) {
                // A failed login gives an empty token and the config is skipped with no record of
                // the failure.
                String token = getAccessToken(dynamicObject);
                if (StringUtils.isNotBlank(token)) {
                    // The count and detail rows are recorded only when dispenseData succeeds.
                    if (!dispenseData(tenantConfig, token, dynamicObject.getString("url"), dynamicObject.getString("id"), dynamicObject.getString("appid"))) {
                        continue;
                    }
                    // The count is the total number of configs minus the target itself, so 4
                    // configs give 3, set whether or not the pair rows already existed.
                    dynamicObject.set("distributnum", tenantConfig.length - 1);
                    tenantconfigUpdateList.add(dynamicObject);
                    for (DynamicObject data : tenantConfig) {
                        String tenantConfigId = dynamicObject.getString("id");
                        String authTenantConfigId = data.getString("id");
                        // Existing pairs are neither duplicated nor updated, so their stored
                        // status and date stay as they were.
                        if (tenantConfigId.equals(authTenantConfigId) || tenantConfigDetailMap.containsKey(tenantConfigId + authTenantConfigId)) {
                            continue;
                        }
                        DynamicObject configDetail = BusinessDataServiceHelper.newDynamicObject("tenant_auth_config_detail");
                        configDetail.set("tenantconfigid", dynamicObject);
                        configDetail.set("authtenantconfigid", data);
                        configDetail.set("distribut_status", "1");
                        configDetail.set("distributdate", new Date());
                        configDetail.set("createrid", RequestContext.get().getCurrUserId());
                        configDetailInsertList.add(configDetail);
                    }
                }
            }
            // 更新
            if (tenantconfigUpdateList != null && tenantconfigUpdateList.size() > 0) {
                // Updates, then inserts, are saved once after every target has been tried; targets
                // that failed add nothing to either list.
                SaveServiceHelper.update(tenantconfigUpdateList.toArray(new DynamicObject[tenantconfigUpdateList.size()]));
            }
            // 保存
            if (configDetailInsertList != null && configDetailInsertList.size() > 0) {
                SaveServiceHelper.save(configDetailInsertList.toArray(new DynamicObject[configDetailInsertList.size()]));
            }
            // The completion message shows even when no target succeeded.
            this.getView().showSuccessNotification(ResManager.loadKDString("分发完成。",
                    "TenantAuthConfigDetailListPlugin_0", "bos-portal-plugin", new Object[0]));
            // Refreshes the opener before this form closes.
            this.getView().getParentView().updateView();
            this.getView().close();
        }
    }

    /**
     * @Description 获取第三方应用下某个用户的Token
     */
    private String getAccessToken(DynamicObject dynamicObject) {
        // Posts thirduser, appId, accountId and the secret to the /api/login.do path of the
        // config's url and returns data.access_token from the reply. An empty reply, missing data
        // or any exception, including one from a missing access_token, leaves the empty string.
        String token = "";
        try {
            Map<String, String> headerParam = new HashMap<>(8);
            Map<String, Object> body = new HashMap<>(8);
            // 账号登录时填写的用户
            body.put("user", dynamicObject.getString("thirduser"));
            // usertype
            body.put("usertype", "UserName");
            // appId
            String appId = dynamicObject.getString("appid");
            body.put("appId", appId);
            // 租户账号ID
            String thirdAccountId = dynamicObject.getString("accountid");
            body.put("accountId", thirdAccountId);
            // 应用密钥
            String appSecuret = dynamicObject.getString("appsecret");
            // Stored secrets may be encrypted and are decoded before sending, in this login call
            // only.
            if (Encrypters.isEncrypted(appSecuret)) {
                appSecuret = Encrypters.decode(appSecuret);
            }
            body.put("appSecuret", appSecuret);
            String resp = HttpClientUtils.postAppJson(dynamicObject.getString("url") + "/api/login.do", headerParam, body, 5000, 3000);
            if (StringUtils.isNotEmpty(resp)) {
                Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(resp, HashMap.class, true);
                if (result.get("data") != null) {
                    Map<String, Object> tokenData = (Map<String, Object>) result.get("data");
                    token = tokenData.get("access_token").toString();
                }
            }
        } catch (Exception e) {
            DisCardUtil.discard();
            logger.error("getAccessToken failed for config " + dynamicObject.getString("id"), e);
        }
        return token;
    }

    /**
     * @Description 分发数据
     */
    private boolean dispenseData(DynamicObject[] array, String accessToken, String url, String id, String appId) {
        // Sends the accessToken header and a params list of every other config to the
        // /kapi/v2/secm/tenantConfig/dispense path. Any non-null data in the reply counts as
        // success without its contents being read, while an empty reply, no data or an exception
        // returns false.
        try {
            Map<String, String> headerParam = new HashMap<>(8);
            headerParam.put("accessToken", accessToken);
            Map<String, Object> body = new HashMap<>(8);
            List<Map<String, Object>> list = getListData(array, id, appId);
            body.put("params", list);
            String resp = HttpClientUtils.postAppJson(url + "/kapi/v2/secm/tenantConfig/dispense", headerParam, body, 5000, 3000);
            logger.info(resp);
            if (StringUtils.isNotEmpty(resp)) {
                Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(resp, HashMap.class, true);
                if (result.get("data") != null) {
                    Map<String, Object> tokenData = (Map<String, Object>) result.get("data");
                    return true;
                }
            }
        } catch (Exception e) {
            DisCardUtil.discard();
            logger.error("dispenseData failed for config " + id, e);
            return false;
        }
        return false;
    }

    /***
     * @Description 获取要分发的数组
     *
     * @param array 全部租户授权配置
     */
    private List<Map<String, Object>> getListData(DynamicObject[] array, String id, String appId) {
        // 要返回的list
        List<Map<String, Object>> list = new ArrayList<>(8);
        // Skips only the config whose id equals the target id; with a blank id every config is
        // included. Each entry copies the stored fields, appsecret as stored rather than decoded,
        // and carries the target's appId under oepnApiAppId.
        for (DynamicObject data : array) {
            if (!StringUtils.isBlank(id) && id.equals(data.getString("id"))) {
                continue;
            }
            Map<String, Object> body = new HashMap<>(8);
            body.put("thirduser", data.getString("thirduser"));
            body.put("appid", data.getString("appid"));
            body.put("accountid", data.getString("accountid"));
            body.put("appsecret", data.getString("appsecret"));
            body.put("systemname", data.getString("systemname"));
            body.put("userflag", data.getString("userflag"));
            body.put("url", data.getString("url"));
            body.put("oepnApiAppId", appId);
            list.add(body);
        }
        return list;
    }
}
