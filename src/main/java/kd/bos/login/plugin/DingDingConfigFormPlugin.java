/*
 * Configuration form for one third-party app type, built on the shared config plugin with app type
 * 2. It builds web and mobile entry URLs from the model's host, the chosen form's number, the
 * current account and the appkey, corpid and agentid fields. URL creation is enabled only when
 * those three ids and the host are filled and at least one form is chosen. It also adds click
 * handling for the help and create-app buttons, and rechecks the create-URL button whenever one of
 * the three id fields changes.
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
 * 钉钉 配置信息 插件配置插件
 *
 */
public class DingDingConfigFormPlugin extends AbstractThirdAppConfigPlugin {

    @Override
    protected Long getImType() {
    	return 2L;
    }
    
    @Override
    protected String getConfigDetecFormId() {
		return "bos_dingdingconfig_detec";
	}
    
    @Override
    protected String createUrl(String key) {
        // Only "webform" and "mobileform" have formats, and any other key returns "". Both formats
        // take the arguments as host, form number, account, corpid, appkey, agentid. The web one
        // uses the formId parameter and the mobile one uses form.
        String urlParamsFormat;
        if("webform".equals(key)) {
            urlParamsFormat = "%s/index.html?formId=%s&accountId=%s&corpid=%s&apptype=dd&appkey=%s&agentid=%s";
        }else if("mobileform".equals(key)) {
            urlParamsFormat = "%s/mobile.html?form=%s&accountId=%s&corpid=%s&apptype=dd&appkey=%s&agentid=%s";
        }else {
            return "";
        }
        String domainUrl = (String)this.getModel().getValue("host");
        if(StringUtils.isNotBlank(domainUrl)) {
        	domainUrl = RevProxyUtil.removeSlash(domainUrl);
        }
        // With no form chosen, the result is "", which setUrlValue treats as blank and uses to
        // hide that form's panel.
        DynamicObject form = (DynamicObject)this.getModel().getValue(key);
        if(form == null) {
            return "";
        }
        String formId = form.getString("number");
        String accountId = RequestContext.get().getAccountId();
        String appkey = (String)this.getModel().getValue("appkey");
        String corpid = (String)this.getModel().getValue("corpid");
        String agentid = (String)this.getModel().getValue("agentid");
        // Example: host H, form number F, account A, corpid C, appkey K, agentid G on the web key
        // gives "H/index.html?formId=F&accountId=A&corpid=C&apptype=dd&appkey=K&agentid=G".
        String url = String.format(urlParamsFormat, domainUrl, formId, accountId, corpid, appkey, agentid);
        return url;
    }
    
    @Override
    protected boolean createUrlEnable() {
    	String currenthost = (String)this.getModel().getValue("host");
        Object webform = this.getModel().getValue("webform");
        Object mobileform = this.getModel().getValue("mobileform");
        String appkey = (String)this.getModel().getValue("appkey");
        String corpid = (String)this.getModel().getValue("corpid");
        String agentid = (String)this.getModel().getValue("agentid");
        // All four text values must be non-blank. One form is enough, matching createUrl, which
        // returns "" for the form that is missing.
        boolean flag = StringUtils.isNotBlank(appkey) 
        		&& StringUtils.isNotBlank(corpid)
        		&& StringUtils.isNotBlank(agentid)
        		&& StringUtils.isNotBlank(currenthost) 
        		&& (webform != null || mobileform != null);
        return flag;
    }
    
    @Override
    public void click(EventObject evt) {
        // The base class handles URL creation and copy icons first. These cases only cover keys
        // the base registers but leaves to subclasses.
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch(key) {
        case "operationurl":
            String url = "https://help.example/knowledge/dingding-config?lang=%s";
            // The help page gets a lang parameter from getLangValue, either zh-CN or en-US.
            this.getView().openUrl(String.format(url, getLangValue()));
        	break;
        case "btncreateapp":
            this.getView().openUrl("https://login.dingtalk.com");
        	break;
        default:
        	break;
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base class already rechecks the button for host and form changes. The three ids are
        // added here because this subclass's enable rule also depends on them.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if("appkey".equals(propertyName) || "corpid".equals(propertyName) || "agentid".equals(propertyName)) {
            setCreateUrlEnableAndFcColor();
        }
    }
 
}
