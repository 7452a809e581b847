/*
 * Holds the Feishu config form logic on top of AbstractThirdAppConfigPlugin. createUrl builds a
 * Feishu login URL for the chosen web or mobile form. It formats a local redirect from host, form
 * number, account and appid, then URL-encodes it as redirect_uri. createUrlEnable gates that
 * feature on appid, host and at least one form. click opens external help or console pages, and
 * propertyChanged toggles the plugin name field and refreshes the URL button when appid changes.
 */
package kd.bos.login.plugin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 飞书配置参数
 */
public class FlyBookConfigFormPlugin extends AbstractThirdAppConfigPlugin {

    private static final Log logger             = LogFactory.getLog(FlyBookConfigFormPlugin.class);

    @Override
    protected Long getImType() {
        return 6L;
    }

    @Override
    protected String getConfigDetecFormId() {
        return "";
    }

    @Override
    protected String createUrl(String key) {
        String urlParamsFormat;
        // Each %1s-style placeholder is a plain %s with a minimum width of 1. Arguments are used
        // in order: host, form number, account id, appid.
        if("webform".equals(key)) {
            urlParamsFormat = "%1s/index.html?formId=%2s&accountId=%3s&apptype=feishu&flyBookAppId=%4s";
        } else if("mobileform".equals(key)) {
            urlParamsFormat = "%1s/mobile.html?form=%2s&accountId=%3s&apptype=feishu&flyBookAppId=%4s";
        } else {
            // Keys other than webform and mobileform produce an empty URL.
            return "";
        }
        String domainUrl = (String) this.getModel().getValue("host");
        if (StringUtils.isNotBlank(domainUrl)) {
            // The trailing slash is removed so the template's "/index.html" does not produce a
            // double slash.
            domainUrl = RevProxyUtil.removeSlash(domainUrl);
        }
        DynamicObject form = (DynamicObject) this.getModel().getValue(key);
        if(form == null) {
            return "";
        }
        // The format template is passed on. The overload formats it before wrapping it.
        return createUrl(domainUrl, key, urlParamsFormat);
    }

    private String createUrl(String domainUrl, String key, String urlParamsFormat) {
        DynamicObject form = (DynamicObject) this.getModel().getValue(key);
        if(form == null) {
            return "";
        }
        String formId = form.getString("number");
        String accountId = RequestContext.get().getAccountId();
        String appid = (String)this.getModel().getValue("appid");
        String url = String.format(urlParamsFormat, domainUrl, formId, accountId, appid);

        try {

            // The whole redirect is encoded so its own ? and & stay inside redirect_uri instead of
            // splitting the outer query.
            String encodeUrl = URLEncoder.encode(url, StandardCharsets.UTF_8.name());
            String wxUrl = String.format( "https://open.feishu.cn/open-apis/authen/v1/index?app_id=%1s&redirect_uri=%2s",
                    appid, encodeUrl);
            return wxUrl;
        } catch (Exception e) {
            // An encoding failure is logged, and the method returns an empty URL.
            logger.info("encode url error", e);
        }
        return "";
    }

    @Override
    protected boolean createUrlEnable() {
        String currenthost = (String)this.getModel().getValue("host");
        Object webform = this.getModel().getValue("webform");
        Object mobileform = this.getModel().getValue("mobileform");
        String appid = (String) this.getModel().getValue("appid");
        // The button is enabled only when appid and host are non-blank and at least one of the web
        // or mobile forms is chosen.
        boolean flag = StringUtils.isNotBlank(appid)
                && StringUtils.isNotBlank(currenthost)
                && (webform != null || mobileform != null);
        return flag;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "operationurl":
                String url = "https://docs.example/knowledge/specialDetail/228892721203874816?category=228893083373702400&id=238758427345172736&lang=%s";
                // The guide URL takes the current language value into its lang parameter.
                this.getView().openUrl(String.format(url, this.getLangValue()));
                break;
            case "btncreateapp":
                this.getView().openUrl("https://open.feishu.cn/app/");
                break;
            default:
                break;
        }
    }

    /**
     * 属性变更：插件配置切换时控制插件名称显示，appid变更时刷新创建url按钮状态
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = (String) e.getProperty().getName();
        if ("pluginconfig".equals(propertyName)) {
            // Only the first change-set entry is read. The plugin name field is shown only when
            // the new value is "2".
            Object newValue = e.getChangeSet()[0].getNewValue();
            this.getView().setVisible("2".equals(newValue), "pluginname");

        } else if ("appid".equals(propertyName)) { // 重新设置创建url按钮是否可用
            // appid is part of the createUrlEnable condition, so the button state is recomputed on
            // each change.
            setCreateUrlEnableAndFcColor();
        }
    }
}
