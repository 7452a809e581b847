/*
 * Builds the URL of a YZJ app page and loads it into the "iframeap" iframe once the form's data is
 * bound. initialize takes the app id from the form's app number, unless setAppID already supplied
 * one. doYZJ then moves any URL parameter cached on the main view's page cache into YZJContext,
 * and getYzjUrl reads it back from there. A URL is produced only for accounts with the YZJ special
 * version, and it carries a systemEnv value derived from licensed products, the encoded urlParam
 * and the request language. On failure a connection-failure message is shown instead of a page.
 */
package kd.bos.portal.plugin.yzj;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.yunzhijia.YZJSpecialUtils;
import kd.bos.portal.plugin.yzj.enums.YzjAppEnum;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 云之家对接插件基础类
 */
public class BaseYZJPlugin extends AbstractBasePlugIn {

    private static final Log logger = LogFactory.getLog(BaseYZJPlugin.class);

    //云之家appId，默认空
    private String appID = null;
    //ap表单id
    private String formId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setAppID(String appId) {
        this.appID = appId;
    }

    public String getAppID() {
        return this.appID;
    }

    @Override
    public void initialize() {
        super.initialize();
        // A value set earlier through setAppID is kept; otherwise the id is mapped from the app
        // number of the form's show parameter.
        if (appID == null) {
            String bosAppNum = this.getView().getFormShowParameter().getAppId();
            String yzjappid = YzjAppEnum.getYzjAppIdByBosAppNum(bosAppNum);
            this.appID = yzjappid;
        }
    }

    //urlParam缓存key
    public static String getURLParamCacheKey(String appId) {
        // With no request context the key is empty. Otherwise session S and app 10104 give
        // "urlparam_S10104", and a null appId is appended as the text "null".
        String key = "";
        if (RequestContext.get() != null) {
            key = "urlparam_" + RequestContext.get().getGlobalSessionId() + appId;
        }
        return key;
    }

    /**
     * Runs the URL build each time the form binds its data.
     */
    public void afterBindData(EventObject e) {
        doYZJ();
    }

    /**
     * 获取云之家URL
     *
     * @param appID  appId
     * @return url，失败抛出异常
     * @throws Exception
     */
    public static String getYzjUrl(String appID) throws Exception {
        String urlParam = "";
        // Uses the urlParams held by the thread's YZJContext if there are any, else an empty
        // string, which getYzjUrl(appID, urlParam) leaves out of the link.
        if (YZJContext.get() != null) {
            if (StringUtils.isNotEmpty(YZJContext.get().getUrlParams())) {
                urlParam = YZJContext.get().getUrlParams();
            }
        }
        return getYzjUrl(appID, urlParam);
    }

    /**
     * 获取云之家URL
     *
     * @param yzjAppid  appId
     * @return url，失败抛出异常
     * @throws Exception
     */
    public static String getYzjUrlByUrlParams(String yzjAppid) throws Exception {
        String urlParam = "";
        if(YZJContext.get() != null){
            if(StringUtils.isNotEmpty(YZJContext.get().getUrlParams())){
                String urlParams = YZJContext.get().getUrlParams();
                // An absolute http or https value is taken as the complete target: it only gets
                // lang and systemEnv added, instead of being wrapped in a YZJ app link as any
                // other value, or none, is.
                boolean urlFlag = (urlParams.startsWith("http://")
                        || urlParams.startsWith("https://"));
                if (urlFlag) {
                    urlParam = addParam(urlParams, "lang=", RequestContext.get().getLang().name());
                    //增加系统环境标识
                    urlParam = addParam(urlParam, "systemEnv=", getSystemEnv());
                }else {
                    urlParam = getYzjUrl(yzjAppid);
                }
            }else {
                urlParam = getYzjUrl(yzjAppid);
            }
        }else {
            urlParam = getYzjUrl(yzjAppid);
        }
        // getYzjUrl already carries systemEnv, so only the absolute url branch adds it.

        Account account = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(),
                RequestContext.get().getTenantId());
        //判断是否开启云之家特殊版
        if(YZJSpecialUtils.hasYZJSpecialVersion(account)){
            // The url built above always contains a "?", so "&" is the right separator for
            // Ticket.
            String permit = YZJSpecialUtils.visitPermit(account,RequestContext.get().getUserOpenId());
            // The Ticket is added only when visitPermit returns a non-empty permit for the user's
            // open id, whichever branch built the URL.
            if (kd.bos.util.StringUtils.isNotEmpty(permit)) {
                urlParam += "&Ticket=" + permit;
            }
        }

        return urlParam;
    }

    private static String addParam(String urlParam, String param, String value) {
        String url = "";
        if(urlParam.contains("?")){
            url = urlParam + "&" + param + value;
        }else {
            url = urlParam + "?". concat(param).concat(value);
        }
        return url;
    }

    /**
     * 获取云之家URL
     *
     * @param appID  appId
     * @param urlParam
     * @return url，未开启云之家特殊版时返回空串
     * @throws Exception
     */
    public static String getYzjUrl(String appID, String urlParam) throws Exception{
        // Returns an empty string when the account lacks the special version; doYZJ checks for
        // that and leaves the iframe unchanged.
        String yzjUrl = "";
        Account currentCenter;

        final String tenantId = RequestContext.get().getTenantId();
        final String accountId = RequestContext.get().getAccountId();

        currentCenter = AccountUtils.getCorrectAccount(accountId, tenantId);

        //判断是否开启云之家特殊版
        if (YZJSpecialUtils.hasYZJSpecialVersion(currentCenter)){

            //获取云之家APP链接
            yzjUrl = getYZJAppUrl(currentCenter,appID,urlParam);

        }

        return yzjUrl;
    }

    /** 获取云之家APP链接
     * @param currentCenter currentCenter
     * @param appID appID
     * @return appUrl
     */
    private static String getYZJAppUrl(Account currentCenter, String appID, String urlParam)
            throws UnsupportedEncodingException {
        String yzjUrl = YZJSpecialUtils.getYZJAppUrl(currentCenter,"",appID,null);

        //增加系统环境标识
        String systemEnv = getSystemEnv();
        logger.debug("systemEnv:"+systemEnv);
        StringBuilder sb = new StringBuilder(yzjUrl);
        String split = yzjUrl.contains("?")?"&":"?";
        sb.append(split).append("systemEnv=").append(systemEnv);
        if (StringUtils.isNotEmpty(urlParam)) {
            sb.append("&urlParam=").append(URLEncoder.encode(urlParam,"UTF-8"));
        }

        //拼接当前语言
        sb.append("&lang=").append(RequestContext.get().getLang().name());

        return sb.toString();
    }

    /**
     * 根据许可产品判断系统环境：constellation、galaxy，默认cosmic
     * @return
     */
    private static String getSystemEnv() {
        // Defaults to "cosmic". The two product ids are checked in order, so when both are
        // licensed "constellation" wins over "galaxy".
        String systemEnv = "cosmic";

        List<Map<String, String>> productInfos = LicenseServiceHelper.getProductInfos();
        logger.debug("yzjProdInfo:"+productInfos);
        List<String> prodIds = productInfos.stream().map(v -> v.get("prodid")).collect(Collectors.toList());
        if(prodIds.contains("1I6CUBKTC4GY")){
            systemEnv = "constellation";
        }else if(prodIds.contains("2D3=SA5XL/92")){
            systemEnv = "galaxy";
        }
        return systemEnv;
    }

    /**
     * 云之家返回错误状态时打开引导应用
     *
     **/
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // Only a showTRDForm event whose JSON args carry status "error" is handled. It opens the
        // app "wklw_t" and passes the view, the app name and its home number.
        if ("showTRDForm".equals(eventName) && StringUtils.isNotEmpty(eventArgs)) {
            JSONObject jObj = JSON.parseObject(eventArgs);
            if ("error".equals(jObj.getString("status"))) {
                String appId = "wklw_t";
                AppInfo app = AppMetadataCache.getAppInfo(appId);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("view", getView());
                map.put("appname", app.getName());
                map.put("appmainnumber", app.getHomeNum());
                OpenPageUtils.openApp(app.getNumber(), "", map, getView());
            }
        }

    }

    //云之家功能处理逻辑
    private void doYZJ() {
        IFrame iFrame = this.getControl("iframeap");
        try {
            // The cached parameter is removed after being read, so it applies to one load only;
            // later loads use whatever YZJContext already holds.
            String urlParam = (String)this.getView().getMainView().getPageCache().get(getURLParamCacheKey(appID));
            logger.debug("urlParam:::" + urlParam);
            if (StringUtils.isNotEmpty(urlParam)) {
                this.getView().getMainView().getPageCache().remove(getURLParamCacheKey(appID));
                YZJContext context = YZJContext.get();
                context.setUrlParams(urlParam);
            }
            String yzjUrl = getYzjUrl(appID);
            if(StringUtils.isNotEmpty(yzjUrl)){
                iFrame.setSrc(yzjUrl);
            }
        } catch (Exception e1) {
            // Any failure, including the URL build, is logged at info level and shown as a generic
            // connection-failure message, leaving the iframe src as it was.
            logger.info("doYZJ", e1);
            this.getView().showMessage(ResManager.loadKDString("提示", "BaseYZJPlugin_0", "bos-portal-plugin", new Object[0]),
                    ResManager.loadKDString("下游系统连接失败，请联系管理员。", "BaseYZJPlugin_1", "bos-portal-plugin", new Object[0]),
                    MessageTypes.Default);
        }
    }

}
