/*
 * Runs a stepwise connection check for a saved Wxqyh configuration record and writes the outcome
 * to that record. The record key arrives as a custom show parameter and is cached under
 * selectedPk. Starting or restarting switches to the detection tab and queues the first client
 * callback. Each clientCallBack reloads the record, pauses, and dispatches by callback name. Each
 * passing step shows its success label and queues the next name, giving the chain network, params,
 * plugin, access token, trusted IP. A thrown exception stops the chain and sets connstatus to 2,
 * while reaching the trusted-IP step sets 1 and opens the success tab; isChange is then cached and
 * handed to the parent on close.
 */
package kd.bos.login.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.thirdauth.app.tencent.WxqyhUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.DisCardUtil;

import org.apache.commons.lang3.StringUtils;

public class WxqyhDetecFormPlugin extends AbstractFormPlugin {

    private static final String AGENTID = "agentid";

    private static final String CORPID = "corpid";

    private static final String CORPSECRET = "corpsecret";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("start_detec", "cancel_detec", "redetec");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object pkValue = fsp.getCustomParam("pkValue");
        if (pkValue != null) {
            // The key is cached as a string so that later clicks and client callbacks can reload
            // the record; without a pkValue nothing is cached and clientCallBack returns early.
            this.getPageCache().put("selectedPk", pkValue.toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String pkValue = this.getPageCache().get("selectedPk");
        if ("start_detec".equals(key)) {
            this.startDetecConfig(pkValue);
        } else if ("redetec".equals(key)) {
            this.reStartDetecConfig(pkValue);
        }
    }

    private void startDetecConfig(String pkValue) {
        Tab tab = (Tab)this.getView().getControl("tabap");
        tab.activeTab("tabpageap_detec");
        // The check itself is not run here; the client calls back with this name, and
        // clientCallBack dispatches it, so each step runs in its own callback round.
        this.getView().addClientCallBack("detecNetworkservice");
    }

    private void reStartDetecConfig(String pkValue) {
        // Refreshes the view before starting the chain again from the network step.
        this.getView().updateView();
        this.startDetecConfig(pkValue);
    }

    /**
     * Only a KDException with code 60020 counts as failure: it reveals the IP-failure labels and
     * rethrows so clientCallBack marks the record abnormal. Any other error, including the one
     * expected from the invalid code, falls through to success.
     */
    private boolean detecTrustIP(String corpId, String corpSecret, Account currentCenter){
        // 用无效的code调用接口，根据错误码判断IP是否可信
        String accessToken = "";
        try {
            accessToken = WxqyhUtils.getAccessTokenWithException(corpId, corpSecret, currentCenter);
            WxqyhUtils.getUserIdWithException(WxqyhUtils.getUserByCodeWithException(accessToken,
                    "jdfjsdfdsgfjhhjh", currentCenter));
        } catch (KDException e) {
            e.getErrorCode();
            if ("60020".equals(e.getErrorCode().getCode())) {
                this.getView().setVisible(true, "ip_labelflexpanelap3","ip_labelap3");
                this.getView().setVisible(false, "ip_labelap2");
                throw e;
            }
        } catch (Exception e) {
            DisCardUtil.discard();
        }
        this.getView().setVisible(false, "ip_labelap2");
        this.getView().setVisible(true, "ip_labelap");
        return true;
    }

    /**
     * Every exception leaves accessToken blank, so the blank check is the sole failure test, and
     * it throws a KDException coded getAccessToken_error.
     */
    private boolean detecGetAccessToken(String corpId, String corpSecret, Account currentCenter){
        String accessToken = "";
        try {
            accessToken = WxqyhUtils.getAccessTokenWithException(corpId, corpSecret, currentCenter);
        } catch (Exception e) {
            DisCardUtil.discard();
        }
        this.getView().setVisible(false, "gettoken_labelap2");
        if (StringUtils.isBlank(accessToken)) {
            this.getView().setVisible(true, "gettoken_lflexpanelap3", "gettoken_labelap3");
            throw new KDException(new ErrorCode("getAccessToken_error", "getAccessToken is error"), new Object[0]);
        }
        this.getView().setVisible(true, "gettoken_labelap1");
        this.getView().addClientCallBack("detecTrustIP");
        return true;
    }

    /**
     * Checks nothing on the record: it always passes, shows the plugin success label and queues
     * the token step.
     */
    private boolean detecPluginConfig(DynamicObject data){
        this.getView().setVisible(false, "plugin_labelap2");
        this.getView().setVisible(true, "plugin_labelap1");
        this.getView().addClientCallBack("detecGetAccessToken");
        return true;
    }

    private boolean detecParamsConfig(DynamicObject data){
        this.getView().setVisible(false, "params_labelap2");
        // enable must be exactly the string "true", and agentid, corpid and corpsecret must all be
        // non-blank; otherwise the params failure labels appear and the step throws.
        if (!"true".equals(data.getString("enable")) || StringUtils.isBlank(data.getString(AGENTID))
            || StringUtils.isBlank(data.getString(CORPID)) || StringUtils.isBlank(data.getString(CORPSECRET))) {
            this.getView().setVisible(true, "params_flexpanelap3", "params_labelap3");
            throw new KDException(new ErrorCode("parsms_error", "parsms is error"), new Object[0]);
        }
        this.getView().setVisible(true, "params_labelap1");
        this.getView().addClientCallBack("detecPluginConfig");
        return true;
    }

    /**
     * Only a KDException whose error code is "timed out" fails this step. If the configured host
     * is non-blank and lacks the standard API host, the tip label also points to the system
     * parameter holding that URL.
     */
    private boolean detecNetworkservice(String corpId, String corpSecret, Account currentCenter){
       try {
           WxqyhUtils.getAccessTokenWithException(corpId, corpSecret, currentCenter);
       } catch (KDException e) {
           e.getErrorCode();
           if ("timed out".equals(e.getErrorCode().getCode()) ) {
               String url = WxqyhUtils.getQywxhHost(currentCenter);
               if (StringUtils.isNotBlank(url) && !url.contains("https://qyapi.weixin.qq.com")) {
                   Label label = (Label)this.getControl("labelap_net_tip");
                   label.setText(ResManager.loadKDString("提示：企业微信地址错误，请检查系统参数--企业微信参数--企业微信URL是否正确。", "WxqyhDetecFormPlugin_2", "bos-portal-plugin"));
               }
               this.getView().setVisible(true, "net_flexpanelap3","net_labelap3");
               this.getView().setVisible(false, "net_labelap2");
               throw e;
           }
       } catch (Exception e) {
            DisCardUtil.discard();
       }
        this.getView().setVisible(true, "net_labelap1");
        this.getView().setVisible(false, "net_labelap2");
        this.getView().addClientCallBack("detecParamsConfig");
        return true;
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // isChange stays null when no callback has got past the record lookup, and null is what
        // the parent then receives.
        String isChange = this.getView().getPageCache().get("isChange");
        this.getView().returnDataToParent(isChange);
    }
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String pkValue = this.getPageCache().get("selectedPk");
        if (StringUtils.isBlank(pkValue)) {
            return;
        }
        // Reloading on each callback lets every step see the stored values; a non-numeric cached
        // key throws here, outside the step try block.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkValue),
            "bos_wxqy_config");
        if (data == null) {
            return;
        }
        Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        try {
            // Each step waits a fixed 500 ms first, and an interruption is ignored.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            DisCardUtil.discard();
        }
        try {
            if ("detecNetworkservice".equals(e.getName())) {
                detecNetworkservice(data.getString(CORPID), data.getString(CORPSECRET), currentCenter);
            } else if ("detecParamsConfig".equals(e.getName())) {

                detecParamsConfig(data);
            } else if ("detecPluginConfig".equals(e.getName())) {
                detecPluginConfig(data);
            } else if ("detecGetAccessToken".equals(e.getName())) {
                detecGetAccessToken(data.getString(CORPID), data.getString(CORPSECRET),currentCenter);
            } else if ("detecTrustIP".equals(e.getName())
                && detecTrustIP(data.getString(CORPID), data.getString(CORPSECRET),currentCenter)) {
                data.set("connstatus", "1"); // 连接成功
                SaveServiceHelper.update(data);
                Tab tab = (Tab)this.getView().getControl("tabap");
                tab.activeTab("tabpageap_success");
            }
        } catch (Exception ex) {
            // Any exception from a step lands here, marks the record abnormal, retitles the page
            // and shows the cancel button.
            data.set("connstatus", "2"); // 连接异常
            SaveServiceHelper.update(data);
            Label label = (Label)this.getControl("labelap_title");
            label.setText(ResManager.loadKDString("配置检测终止", "WxqyhDetecFormPlugin_1", "bos-portal-plugin"));
            this.getView().setVisible(true, "cancel_detec");
        }
        // Reached after every callback that found its record, whether the step passed or failed.
        this.getView().getPageCache().put("isChange", "true");
    }
}
