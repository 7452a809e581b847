/*
 * Configuration page plugin for a WeLink app. createUrl builds the web or mobile entry URL for the
 * form chosen in the webform or mobileform field. It uses the host, that form's number, the
 * current account id and the appid. createUrlEnable reports whether enough is filled in to build a
 * URL. Clicks on operationurl and btncreateapp open external guide pages, and changes to appid
 * call setCreateUrlEnableAndFcColor.
 */
package kd.bos.login.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * WeLink配置页面插件
 */
public class WeLinkConfigFormPlugin extends AbstractThirdAppConfigPlugin {

    @Override
    protected Long getImType() {
        return 4L;
    }

    @Override
    protected String getConfigDetecFormId() {
        return "";
    }


    @Override
    protected String createUrl(String key) {
        String urlParamsFormat;

        // The key picks the template: webform uses index.html with formId, mobileform uses
        // mobile.html with form, and any other key yields "".
        if ("webform".equals(key)) {
            urlParamsFormat = "%s/index.html?formId=%s&accountId=%s&apptype=wl&appid=%s";
        } else if ("mobileform".equals(key)) {
            urlParamsFormat = "%s/mobile.html?form=%s&accountId=%s&apptype=wl&appid=%s";
        } else {
            return "";
        }

        String domainUrl = (String) this.getModel().getValue("host");

        if (StringUtils.isNotBlank(domainUrl)) {
            // A non-blank host goes through RevProxyUtil.removeSlash before the path is appended.
            domainUrl = RevProxyUtil.removeSlash(domainUrl);
        }

        DynamicObject form = (DynamicObject) this.getModel().getValue(key);
        // With no form chosen for this key there is nothing to point at, so no URL is built.
        if (form == null) {
            return "";
        }
        String formId = form.getString("number");
        String accountId = RequestContext.get().getAccountId();
        String appid = (String) this.getModel().getValue("appid");

        // For example, formId "f1", account "a1" and appid "x" on the web key give host +
        // "/index.html?formId=f1&accountId=a1&apptype=wl&appid=x".
        String url = String.format(urlParamsFormat, domainUrl, formId, accountId, appid);

        return url;
    }


    @Override
    protected boolean createUrlEnable() {
        String currenthost = (String) this.getModel().getValue("host");
        Object webform = this.getModel().getValue("webform");
        Object mobileform = this.getModel().getValue("mobileform");
        String appid = (String) this.getModel().getValue("appid");
        // True needs a non-blank appid and host plus at least one of the two forms.
        boolean flag = StringUtils.isNotBlank(appid) &&
                StringUtils.isNotBlank(currenthost) &&
                (webform != null || mobileform != null);
        return flag;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();

        String key = control.getKey();

        switch (key) {
            case "operationurl":
                //点击操作指引
                String url = "https://help.example/knowledge/specialDetail/228892721203874816?category=228893083373702400&id=238745242215004416&productLineId=29&lang=%s";
                // The guide address has one %s placeholder, which getLangValue fills with the
                // current language.
                this.getView().openUrl(String.format(url, getLangValue()));
                break;
            case "btncreateapp":
                this.getView().openUrl("https://open.welink.huaweicloud.com/wecode-site/index.html#/wecode/guide/guide");
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();

        // Only appid changes trigger the refresh in this class.
        if ("appid".equals(propertyName)) {
            setCreateUrlEnableAndFcColor();
        }
    }
}
