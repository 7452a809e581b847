/*
 * Runs a DingTalk connection check as a chain of client callbacks, one check per round trip.
 * Clicking start or recheck switches to the detection tab and queues detecNetworkservice. Each
 * callback reloads the config record whose id is held in the page cache under selectedPk, runs one
 * check, and on success queues the next check: network, then params, then plugin, then access
 * token, then trusted IP. A check that throws sets connstatus to "2" and stops the chain, while
 * passing the last check sets it to "1". The page cache key isChange is sent back to the parent
 * form when this form closes.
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
import kd.bos.login.thirdauth.app.dingding.DDUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.DisCardUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 钉钉（ISV）连接修复向导
 */
public class DingDingDetecFormPlugin extends AbstractFormPlugin {
    //应用ID
    private static final String AGENTID = "agentid";
    //应用key
    private static final String APPKEY = "appkey";
    //Secret
    private static final String APPSECRET = "appsecret";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only start_detec and redetec lead to any action in click; other keys fall through.
        this.addClickListeners("start_detec", "cancel_detec", "redetec");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The record id comes from the opener's custom params. It is cached as a string because
        // later callbacks arrive in separate requests and parse it with Long.parseLong.
        Object pkValue = fsp.getCustomParam("pkValue");
        // Without a pkValue nothing is cached, so every later callback returns before running a
        // check.
        if (pkValue != null) {
            this.getPageCache().put("selectedPk", pkValue.toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // This reads the value cached in afterCreateNewData, which may be null if the opener
        // passed none.
        String pkValue = this.getPageCache().get("selectedPk");
        if ("start_detec".equals(key)) {
            startDetecConfig(pkValue);
        } else if ("redetec".equals(key)) {
            reStartDetecConfig(pkValue);
        }
    }

    private void startDetecConfig(String pkValue) {
        Tab tab = this.getView().getControl("tabap");
        // The detection tab is shown before the first callback is queued, so the step labels are
        // visible while the chain runs.
        tab.activeTab("tabpageap_detec");
        // This asks the client to call back, and the call arrives in clientCallBack under this
        // name, which starts the chain.
        getView().addClientCallBack("detecNetworkservice");
    }

    private void reStartDetecConfig(String pkValue) {
        // The view is refreshed first so that labels from an earlier run are reset before the
        // chain restarts.
        this.getView().updateView();
        startDetecConfig(pkValue);
    }

    /**
     * 第四步：检测IP是否可信
     * 当获取access_token报60020错误时，需让当前IP在企业内部可信任ip列表中
     */
    private boolean detecTrustIP(String appKey, String appSecret, Account currentCenter) {
        // 获取access_tocken
        String accessToken = "";
        try {
            // A failed token request lands in the same catch as a failed user lookup.
            accessToken = DDUtils.getAccess_token(appKey, appSecret, currentCenter);
            // The user lookup uses a fixed placeholder id, and its result is ignored. The check
            // depends only on whether error code 60020 is raised.
            DDUtils.getUserId(accessToken, "hfjdshfjdshfsdjfh", currentCenter);
        } catch (KDException e) {
            e.getErrorCode();
            // Only error code 60020 fails this step, and it is rethrown to clientCallBack. Any
            // other error falls through to the pass branch.
            if ("60020".equals(e.getErrorCode().getCode())) {
                getView().setVisible(true, "ip_labelflexpanelap3", "ip_labelap3");
                getView().setVisible(false, "ip_labelap2");
                throw e;
            }
        } catch (Exception e) {
            // Non-KD exceptions are swallowed here, so the step still counts as passed.
            DisCardUtil.discard();
        }

        // 调整ui提示
        getView().setVisible(false, "ip_labelap2");
        getView().setVisible(true, "ip_labelap");
        // The method returns true whenever it does not throw, which lets clientCallBack mark the
        // connection as successful.
        return true;
    }

    /**
     * 第三步：检测getAccessToken是否成功
     */
    private boolean detecGetAccessToken(String appKey, String appSecret, Account currentCenter) {
        // 获取access_tocken
        String accessToken = "";
        try {
            // On any failure accessToken stays empty, and the blank check below turns that into a
            // step failure.
            accessToken = DDUtils.getAccess_token(appKey, appSecret, currentCenter);
        } catch (Exception e) {
            DisCardUtil.discard();
        }

        // 调整ui提示
        getView().setVisible(false, "gettoken_labelap2");
        if (StringUtils.isBlank(accessToken)) {
            getView().setVisible(true, "gettoken_lflexpanelap3", "gettoken_labelap3");
            // This exception is caught in clientCallBack, which records connstatus "2" and stops
            // the chain.
            throw new KDException(new ErrorCode("getAccessToken_error", "getAccessToken is error"),new Object[0]);
        }
        getView().setVisible(true, "gettoken_labelap1");
        // Queues the last step. The chain ends there.
        getView().addClientCallBack("detecTrustIP");
        return true;
    }

    /**
     * 第二步：插件配置检测
     */
    private boolean detecPluginConfig(DynamicObject data) {
        // 调整ui提示
        getView().setVisible(false, "plugin_labelap2");
        // No field of data is read in this step. It always shows its pass label and moves on.
        getView().setVisible(true, "plugin_labelap1");
        getView().addClientCallBack("detecGetAccessToken");
        return true;
    }

    /**
     * 第一步：检测是否启用及AppKey,AppSecret是否正常
     */
    private boolean detecParamsConfig(DynamicObject data) {
        getView().setVisible(false, "params_labelap2");
        // 检验参数 启用状态,AppKey,AppSecret
        if (!"true".equals(data.getString("enable")) ||
                StringUtils.isBlank(data.getString(APPKEY)) ||
                StringUtils.isBlank(data.getString(APPSECRET))) {
            getView().setVisible(true, "params_flexpanelap3", "params_labelap3");
            throw new KDException(new ErrorCode("parsms_error", "parsms is error"),new Object[0]);
        }
        // 调整ui提示
        getView().setVisible(true, "params_labelap1");
        getView().addClientCallBack("detecPluginConfig");
        return true;
    }

    /**
     * 钉钉是否在白名单（客户是否支持钉钉），粗略判断：判断钉钉域名是否正常
     * 测试是否能正常通信
     */
    private boolean detecNetworkservice(String appKey, String appSecret, Account currentCenter) {
        // 获取access_tocken
        try {
            // Only a KDException whose error code is "timed out" fails this step. Any other
            // exception counts as reachable.
            DDUtils.getAccess_token(appKey, appSecret, currentCenter);
        } catch (KDException e) {
            e.getErrorCode();
            if ("timed out".equals(e.getErrorCode().getCode())) {
                String url = DDUtils.getDDHost(currentCenter, currentCenter.getTenantId());
                // The wrong-address hint is shown only when a host is configured and it does not
                // contain the standard DingTalk API host.
                if (StringUtils.isNotBlank(url) && !url.contains("https://oapi.dingtalk.com")) {
                    Label label = (Label) this.getControl("labelap_net_tip");
                    // 如果域名不对则进行提示
                    label.setText(ResManager.loadKDString("提示：钉钉地址错误，请检查系统参数--钉钉参数--钉钉URL是否正确。", "WxqyhDetecFormPlugin_3", "bos-portal-plugin"));
                }
                getView().setVisible(true, "net_flexpanelap3", "net_labelap3");
                getView().setVisible(false, "net_labelap2");
                throw e;
            }
        } catch (Exception e) {
            DisCardUtil.discard();
        }
        // 调整ui提示
        getView().setVisible(true, "net_labelap1");
        getView().setVisible(false, "net_labelap2");
        // Queues the parameter check as the next step.
        getView().addClientCallBack("detecParamsConfig");
        return true;
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // If no callback got past the early returns, isChange is null and the parent receives
        // null.
        String isChange = this.getView().getPageCache().get("isChange");
        this.getView().returnDataToParent(isChange);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String pkValue = this.getPageCache().get("selectedPk");
        // With no cached id, nothing is checked and isChange is left unset.
        if (StringUtils.isBlank(pkValue)) {
            return;
        }
        // The record is reloaded on every callback, so each step sees the saved state rather than
        // form fields.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkValue), "bos_dingding_config");
        //参数配置为空，不检测
        if (data == null) {
            return;
        }

        // 获取当前集群信息
        Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());

        try {
            // 休眠0.5秒
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            DisCardUtil.discard();
        }

        try {
            // The callback name picks the step. Each step queues the next name itself.
            if ("detecNetworkservice".equals(e.getName())) {
                detecNetworkservice(data.getString(APPKEY), data.getString(APPSECRET), currentCenter);
            } else if ("detecParamsConfig".equals(e.getName())) {
                detecParamsConfig(data);
            } else if ("detecPluginConfig".equals(e.getName())) {
                detecPluginConfig(data);
            } else if ("detecGetAccessToken".equals(e.getName())) {
                detecGetAccessToken(data.getString(APPKEY), data.getString(APPSECRET), currentCenter);
            } else if ("detecTrustIP".equals(e.getName())) {
                if (detecTrustIP(data.getString(APPKEY), data.getString(APPSECRET), currentCenter)) {
                    // 全部测试通过则把绑定应用状态改为“成功”
                    data.set("connstatus", "1");
                    SaveServiceHelper.update(data);
                    Tab tab = this.getView().getControl("tabap");
                    tab.activeTab("tabpageap_success");
                }
            }
        } catch (Exception ex) {
            // Any exception thrown by a step is recorded as connstatus "2". The title shows the
            // stop text, and cancel_detec is made visible.
            data.set("connstatus", "2");
            SaveServiceHelper.update(data);
            Label label = (Label) this.getControl("labelap_title");
            label.setText(ResManager.loadKDString("配置检测终止", "WxqyhDetecFormPlugin_1", "bos-portal-plugin"));
            getView().setVisible(true, "cancel_detec");
        }
        // This is set after every callback that reaches a step, whether it passed or failed.
        this.getView().getPageCache().put("isChange", "true");
    }
}
