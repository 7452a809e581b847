/*
 * Drives the Wxqyh third-party app configuration form. It gives the base plugin a fixed IM type
 * and detection form id, and opens help or admin pages on clicks. It also builds OAuth authorize
 * links that wrap the chosen web or mobile form URL. createUrlEnable decides when links can be
 * built, and propertyChanged re-runs that check through the base class when corpid or agentid
 * changes. The trusted-IP button calls the remote user API with a throwaway code and reads the
 * caller IP out of the error reply. It stores that IP with a timestamp and reveals the IP panel,
 * which afterBindData also shows whenever trustedip already holds a value.
 */
package kd.bos.login.plugin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.tencent.WxqyhUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

public class WxqyhConfigFormPlugin extends AbstractThirdAppConfigPlugin {

    private static final Log logger = LogFactory.getLog(WxqyhConfigFormPlugin.class);

    /**
     * Resource project name passed to ResManager.loadKDString for the tip texts.
     */
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * Model field holding the host that becomes the base of the redirect form URL.
     */
    private static final String CURRENTHOST = "host";

    @Override
    protected Long getImType() {
        return 3L;
    }

    @Override
    protected String getConfigDetecFormId() {
        return "third_qywxconfig_detec";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String trustedip = (String) getModel().getValue("trustedip");
        // The IP time panel and copy icon are visible only while a non-blank trusted IP is stored,
        // so reopening a record restores them.
        this.getView().setVisible(StringUtils.isNotBlank(trustedip), "iptimepanel", "copyipicon");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "operationurl":
                String url = "https://help.example/knowledge/specialDetail/228892721203874816?category=228893083373702400&id=228896192930124032&lang=%s";
                // The single %s in the help link is filled with the current language value.
                this.getView().openUrl(String.format(url, this.getLangValue()));
                break;
            case "btncreateapp":
                this.getView().openUrl("https://work.weixin.qq.com/wework_admin/loginpage_wx");
                break;
            case "getiplabel":
                this.getTrustedIp();
                break;
            default:
                break;
        }
    }

    @Override
    protected String createUrl(String key) {
        // Only the webform and mobileform keys produce a link; any other key, or an unset form
        // reference, yields an empty string.
        String urlParamsFormat;
        if ("webform".equals(key)) {
            urlParamsFormat = "%s/index.html?formId=%s&accountId=%s&apptype=wxqyh&corpid=%s&agentid=%s";
        } else if ("mobileform".equals(key)) {
            urlParamsFormat = "%s/mobile.html?form=%s&accountId=%s&apptype=wxqyh&corpid=%s&agentid=%s";
        } else {
            return "";
        }

        String domainUrl = (String) this.getModel().getValue(CURRENTHOST);
        if (StringUtils.isNotBlank(domainUrl)) {
            domainUrl = RevProxyUtil.removeSlash(domainUrl);
        }
        DynamicObject form = (DynamicObject) this.getModel().getValue(key);
        if (form == null) {
            return "";
        }
        String formId = form.getString("number");
        String accountId = RequestContext.get().getAccountId();
        String corpid = (String) this.getModel().getValue("corpid");
        String agentid = (String) this.getModel().getValue("agentid");
        String url = String.format(urlParamsFormat, domainUrl, formId, accountId, corpid, agentid);
        try {
            // 对redirectUrl进行URL编码
            String encodeUrl = URLEncoder.encode(url, StandardCharsets.UTF_8.name());
            // Because the whole form URL is encoded, its own query parameters travel inside
            // redirect_uri instead of being read as parameters of the authorize link; corpid
            // serves as appid and agentid appears in both URLs.
            String wxUrl = String.format("https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_privateinfo&state=STATE&agentid=%s#wechat_redirect",
                    corpid, encodeUrl, agentid);
            return wxUrl;
        } catch (Exception e) {
            // An encoding failure is logged and returns the same empty string as an unknown key.
            logger.info("encode url error", e);
            return "";
        }
    }

    @Override
    protected boolean createUrlEnable() {
        String currenthost = (String) this.getModel().getValue(CURRENTHOST);
        Object webform = this.getModel().getValue("webform");
        Object mobileform = this.getModel().getValue("mobileform");
        String corpid = (String) this.getModel().getValue("corpid");
        String agentid = (String) this.getModel().getValue("agentid");
        // All of corpid, agentid and host must be non-blank, and at least one of the two forms
        // must be chosen.
        boolean flag = StringUtils.isNotBlank(corpid)
                && StringUtils.isNotBlank(agentid)
                && StringUtils.isNotBlank(currenthost)
                && (webform != null || mobileform != null);
        return flag;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only corpid and agentid changes re-evaluate link availability here.
        if ("corpid".equals(propertyName)
                || "agentid".equals(propertyName)) {
            setCreateUrlEnableAndFcColor();
        }
    }

    /**
     * Requests a token, then calls the user-by-code API with a code that cannot match a real
     * login, relying on the error reply to carry the caller's IP.
     */
    private void getTrustedIp() {
        String corpid = (String) this.getModel().getValue("corpid");
        String corpsecret = (String) this.getModel().getValue("corpsecret");
        if (StringUtils.isBlank(corpid) || StringUtils.isBlank(corpsecret)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先配置【企业ID】与【应用密钥】。",
                            "WxqyhConfigFormPlugin_2", BOS_PORTAL_PLUGIN));
            return;
        }
        try {
            Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
            String accessToken = WxqyhUtils.getAccess_token(corpid, corpsecret, account);
            String encode = Base64.getEncoder().encodeToString(corpid.getBytes(StandardCharsets.UTF_8));
            // The code is the first 10 characters of the Base64 form of corpid; for corpid "abc"
            // the Base64 text is "YWJj", which is shorter than 10 and is used whole.
            String code = encode.length() > 10 ? encode.substring(0, 10) : encode;
            Map<String, Object> map = WxqyhUtils.getUserByCodeWithException(accessToken, code, account);
            // Only errcode 60020 or 40029 is parsed; any other reply leaves the model unchanged
            // and shows no message.
            if (map.get("errcode") != null && ("60020".equals(String.valueOf(map.get("errcode"))) || ("40029".equals(String.valueOf(map.get("errcode")))))) {
                // 从返回的错误信息中解析出IP
                String errmsg = (String) map.get("errmsg");
                if (errmsg.contains("ip:")) {
                    String subopdesc = errmsg.substring(errmsg.indexOf("ip:") + 3);
                    String ip = subopdesc.substring(0, subopdesc.indexOf(","));
                    if (StringUtils.isNotBlank(ip)) {
                        this.getModel().setValue("trustedip", ip.trim());
                        this.getModel().setValue("iptime", new Date());
                        this.getView().setVisible(true, "iptimepanel", "copyipicon");
                    }
                }
            }
        } catch (Exception e) {
            // Token failures and parsing errors alike end in this one generic tip.
            this.getView().showTipNotification(
                    ResManager.loadKDString("获取ip失败。",
                            "WxqyhConfigFormPlugin_1", BOS_PORTAL_PLUGIN));
        }
    }
}
