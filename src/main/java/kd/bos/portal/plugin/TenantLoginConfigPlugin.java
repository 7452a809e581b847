/*
 * Backs a login-page settings form: on open it loads stored settings (texts, switches, images,
 * link list, three uploaded zip bundles) into the model and panels; on save it writes them back
 * and clears the cached login data. State moves between events through the page cache: each
 * bundle's file list and change mark, the image-change flag, the link list, the advanced-panel
 * status and where the loaded values came from. Uploads are checked as they arrive by opening each
 * zip from the temp-file cache and testing entry names and suffixes. A rejected upload is
 * cancelled. An accepted one is only marked as changed and is pushed to the file service and the
 * MC store when Save is clicked. When LoginConfigUtils reports login config enabled, the config
 * map and image record go through BasLoginConfigService; otherwise they go to LoginMCServiceUtil.
 */
package kd.bos.portal.plugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.portal.dto.MCUploadFileDto;
import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.model.UserSourceTypeEnum;
import kd.bos.portal.service.IBasLoginConfigService;
import kd.bos.portal.service.impl.BasLoginConfigServiceImpl;
import kd.bos.portal.util.LoginConfigUtils;
import kd.bos.portal.util.LoginMCServiceUtil;
import kd.bos.portal.util.MCUploadFileUtil;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.DisCardUtil;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FilenameUtils;

/**
 * Implements UploadListener so the three attachment panels (custom files, iconfont, login-page
 * scripts) all report to this one plugin; upload and afterRemove tell them apart by the control
 * key.
 */
public class TenantLoginConfigPlugin extends AbstractFormPlugin implements UploadListener {
    //iconfont缓存数据
    private static final String _MC_ICONFONT_DATA = "_mcIconfontData_";
    //登录页高级设置参数
    private static final String _TENANT_LOGIN_CONFIG = "_tenant_login_config_";

    //图片
    private static final String IMAGE_MCDATA = "image_mcdata";
    //mc缓存存储地址
    private static final String MC = "mc";
    // 是否是通用开关
    private static final String IS_COMMON = "is_common";

    //cosmic
    public final static String DEFAULT_SOURCE_TYPE_COSMIC = "2";

    /**
     * ADVLABEL, ADVCLOSE and ADVOPEN all toggle the advanced panel in click; ADVCLOSE and ADVOPEN
     * are shown one at a time as the closed/open indicator.
     */
    public final static String ADVLABEL = "advlabel";

    public final static String ADVCLOSE = "advclose";

    public final static String ADVOPEN = "advopen";
    public final static String LINK_DATA1 = "linkData";
    private static final String URL = "url";
    private static final String FILE_SERVER_URL = "fileServerUrl";
    /**
     * Appended to a page-cache files key to mark a changed bundle, e.g. "attachfiles" +
     * "filechange" gives "attachfilesfilechange"; saveAttachmentData skips any bundle without this
     * mark.
     */
    private static final String FILECHANGE = "filechange";

    private static Log logger = LogFactory.getLog(TenantLoginConfigPlugin.class);
    /**
     * MC key of the custom-file bundle list; clearLoginPageCache also removes it with the tenant
     * id appended.
     */
    private static final String FILE_KEY = "_tenant_login_config_files_";

    /**
     * Key of the JSON map of form values written by saveConfigData and read back in
     * afterCreateNewData and showSettingForm.
     */
    private static final String CONFIG_KEY = "_tenant_login_config_values_";

    private static final String TAB_WORD = "tabword";
    private static final String BG_IMG = "bgimg";
    private static final String LOGO_IMG = "logoimg";
    private static final String TAB_IMG = "tabimg";
    private static final String LEFT_TOP_LOGO_IMG = "lefttoplogoimg";
    private static final String ACCOUNT_TYPE_DESC = "accounttypedesc";
    private static final String WELCOME_MSG = "welcomemsg";
    private static final String ACCOUNT_PLACEHOLDER = "accountplaceholder";
    private static final String RESET_PD = "resetpwd";
    private static final String HIDDEN_RESET_PD = "hiddenresetpwd";
    private static final String LINK_DATA = "linkdata";
    private static final String ATTACH_FILES = "attachfiles";
    private static final String GLOBAL_PATH = "globalfiles";
    private static final String FILE_PANEL_KEY = "filepanel";
    private static final String USER_NAME_PSW = "usernamepsw";
    private static final String LOGIN_SOURCE_TYPE_VALUE = "defaultusersourcetype";
    private static final String SHOWVIEWPWDBTN = "showviewpwdbtn";
    /**
     * Model fields copied into the config map on save. LEFT_TOP_LOGO_IMG is saved here as a path
     * but is not in imageArray, so it is not packed into the image zip.
     */
    private static final String wordTypeArray[] = {TAB_WORD, BG_IMG, LOGO_IMG, TAB_IMG, LEFT_TOP_LOGO_IMG, ACCOUNT_TYPE_DESC,
            WELCOME_MSG, ACCOUNT_PLACEHOLDER, HIDDEN_RESET_PD, USER_NAME_PSW, LOGIN_SOURCE_TYPE_VALUE, SHOWVIEWPWDBTN};
    private static final String VALIDATE = "validate";
    private static final String VALIEDATA_TIPS = "validate_tips";

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    private static final String ADV_SETTING_PANEL_KEY = "advsetting";

    /**
     * Page-cache flag holding "true" or "false"; click reads it to choose between hiding and
     * showing the advanced panel.
     */
    private static final String ADV_SETTING_PANEL_STATUS = "__advsetting_status__";

    /**
     * Page-cache slot for the link list JSON, filled when the form loads or the link dialog closes
     * and written as "linkdata" on save.
     */
    private static final String LINK_KEY = "_tenantlogin_linksetting_";

    private static final String LINK_ZOON_KEY = "linkzoon";

    /**
     * Removed bare from this plugin's local cache and with a tenant or account id appended from
     * LoginConfigUtils' cache when a save clears caches.
     */
    private static final String URL_CACHE_KEY = "_custom_logo_url_";

    private static final String ICONFONT_KEY = "_tenant_iconfont_config_files_";

    private static final String ICONFONT_FILES = "iconfontfiles";

    private static final String ICONFONT_PANEL_KEY = "iconfontpanel";
    private static final String ICONFONT_VALIDATE = "iconfont_validate";
    private static final String ICONFONT_VALIEDATA_TIPS = "iconfont_validate_tips";
    //登录页存储开头
    private static final String LOGINPAGE_FILE_KEY = "_tenant_loginpage_config_files_";
    private static final String LOGINPAGE_ATTACH_FILES = "loginpageattachfiles";
    private static final String LOGINPAGE_FILE_PANEL_KEY = "loginpagefilepanel";
    private static final String LOGINPAGE_VALIDATE = "loginpage_validate";
    private static final String LOGINPAGE_VALIEDATA_TIPS = "loginpage_validate_tips";
    private static final String LOGINPAGE_PATH = "logincustomjs";
    //登录页存储结尾

    private static final String imageArray[] = {BG_IMG, LOGO_IMG, TAB_IMG};

    /**
     * Set to "true" by propertyChanged when bgimg, logoimg or tabimg changes; saveImage2MC
     * rebuilds the image zip when it is set, and clearLoginPageCache removes it.
     */
    private static final String IMAGE_FLAG = "image_flag";

    private static final String IMAGE_PATH = "loginImage";

    private static final String IMAGE_FILE_KEY = "imagefile";

    /**
     * These values are saved as a locale map's entrySet text, e.g. "[zh_CN=Welcome, en_US=Hi]",
     * and parsed back into a map in afterCreateNewData.
     */
    private static final List<String> MULTI_LANG_FIELD = Arrays.asList("accounttypedesc", "accountplaceholder", TAB_WORD, WELCOME_MSG);

    /**
     * Values of these fields are stripped of their version parameter and turned into the real file
     * path before they go into the config map.
     */
    private static final List<String> IMAGE_FIELD = Arrays.asList(BG_IMG, LOGO_IMG, TAB_IMG, LEFT_TOP_LOGO_IMG);

    /**
     * Static distributed cache shared by all instances of this class; here it is used only to drop
     * the tenant's iconfont entry after a save.
     */
    private static DistributeSessionlessCache iconfontcache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ICONFONT", new DistributeCacheHAPolicy(true, true));

    /**
     * Reads the attachment server base from a system property and drops one trailing slash, so
     * "a/b/" becomes "a/b" and encoded paths can be appended after it.
     */
    private String getFileServer() {
        String fileServer = System.getProperty("attachmentServer.url");
        if (fileServer.endsWith("/")) {
            fileServer = fileServer.substring(0, fileServer.lastIndexOf('/'));
        }
        return fileServer;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any case; a missing property or any
     * other text gives false.
     */
    private boolean isAttachmentSecondDev(String tenantId) {
        return Boolean.parseBoolean(attachmentSecondDev(tenantId));
    }

    private String attachmentSecondDev(String tenantId) {
        return SystemPropertyUtils.getProptyByTenant("attachment.second.dev", tenantId);
    }

    private String getDescription() {
        return ResManager.loadKDString("隐藏高级设置", "TenantLoginConfigPlugin_0", BOS_PORTAL_PLUGIN);
    }

    private String getZipNullMsg() {
        return ResManager.loadKDString("上传了一个空的压缩包。", "TenantLoginConfigPlugin_1", BOS_PORTAL_PLUGIN);
    }

    private String getEntryFileNotExistMsg() {
        return ResManager.loadKDString("上传的压缩包根目录没有index.js或index_m.js入口文件，请处理。", "TenantLoginConfigPlugin_2", BOS_PORTAL_PLUGIN);
    }

    /**
     * Format with two slots: the offending entry path, then the allowed suffixes joined by "、".
     */
    private String getIllegalFileSuffixMsg() {
        return ResManager.loadKDString("上传的压缩包存在非法文件类型（%1$s），请使用%2$s格式文件。", "TenantLoginConfigPlugin_3", BOS_PORTAL_PLUGIN);
    }

    private String getLoginpageFileNotExistMsg() {
        return ResManager.loadKDString("上传的压缩包根目录没有login_index.js或login_index_m.js入口文件，请处理。", "TenantLoginConfigPlugin_4", BOS_PORTAL_PLUGIN);
    }

    /**
     * Suffixes are compared after lower-casing; entries with no dot in their name have a null
     * suffix and are not checked against this list.
     */
    private static final Set<String> ICONFONT_FILE_WHITE_LIST = Stream.of(".css", ".html", ".eot", ".js", ".json", ".svg", ".ttf", ".woff", ".woff2")
            .collect(Collectors.toCollection(HashSet::new));

    /**
     * Shared by the custom-file and login-page bundle checks; the iconfont bundle uses its own
     * list.
     */
    private static final Set<String> FILE_WHITE_LIST = Stream.of(".js", ".css", ".html", ".tpl", ".png", ".jpg", ".jpeg", ".svg", ".gif", ".ico")
            .collect(Collectors.toCollection(HashSet::new));

    /**
     * Only the save button, the three advanced-panel toggles and the two link-setting controls are
     * handled in click; every panel registers the same upload listener.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("save", "cancel", "get_common_config", ADVLABEL, ADVCLOSE, ADVOPEN, LINK_ZOON_KEY, "linksettinglabel");
        AttachmentPanel filePanel = this.getControl(FILE_PANEL_KEY);
        filePanel.addUploadListener(this);

        AttachmentPanel iconfontPanel = this.getControl(ICONFONT_PANEL_KEY);
        iconfontPanel.addUploadListener(this);

        AttachmentPanel loginPageFilePanel = this.getControl(LOGINPAGE_FILE_PANEL_KEY);
        loginPageFilePanel.addUploadListener(this);
    }

    /**
     * The three bindings share one try block, so an exception in an earlier one skips the later
     * ones; the failure is only logged.
     */
    @Override
    public void afterBindData(EventObject event) {
        try {
            // 获取本租户配置的登录页文件数据
            bindFile2Panel(ATTACH_FILES, FILE_KEY, FILE_PANEL_KEY);
            // 获取配置的iconfont文件数据
            bindFile2Panel(ICONFONT_FILES, ICONFONT_KEY, ICONFONT_PANEL_KEY);
            // 获取配置的登录页文件数据
            bindFile2Panel(LOGINPAGE_ATTACH_FILES, LOGINPAGE_FILE_KEY, LOGINPAGE_FILE_PANEL_KEY);

        } catch (Exception e) {
            logger.info("获取自定义文件数据异常", e);
        }
    }

    /**
     * The page cache is read first and the MC store only as fallback. The literal "null" counts as
     * absent because removals store "null". The panel gets full URLs while the cache keeps the raw
     * stored string.
     */
    private void bindFile2Panel(String fileInfoPageCacheKey, String mcKey, String panelKey) throws Exception {
        String iconfontFileStrs = getPageCache().get(fileInfoPageCacheKey);
        // Falls back to the stored value when the page slot is empty or holds the "null" that
        // removals write.
        if (StringUtils.isEmpty(iconfontFileStrs) || "null".equals(iconfontFileStrs)) {
            iconfontFileStrs = LoginMCServiceUtil.getMcData(mcKey);
        }
        if (StringUtils.isNotEmpty(iconfontFileStrs) && !"null".equals(iconfontFileStrs)) {
            List<Map<String, Object>> files = getAttachmentFullUrl((List<Map<String, Object>>) SerializationUtils.fromJsonString(iconfontFileStrs, List.class));
            if (!CollectionUtils.isEmpty(files)) {
                AttachmentPanel filePanel = this.getControl(panelKey);
                filePanel.bindData(files);
                // The cache is refreshed only when at least one file was bound, so an empty list
                // leaves the slot unchanged.
                getPageCache().put(fileInfoPageCacheKey, iconfontFileStrs);
            }
        }
    }

    /**
     * Rewrites each entry's "url" in place: anything up to and including the download prefix is
     * cut, so "x/attachment/download.do?path=/t/a.zip" becomes "t/a.zip", which UrlService then
     * expands to a full attachment URL.
     */
    private List<Map<String, Object>> getAttachmentFullUrl(List<Map<String, Object>> data) {
        String path = "/attachment/download.do?path=/";
        if (data != null && data.size() > 0) {
            data.forEach(map -> {
                String url = (String) map.get("url");
                if (url.contains(path)) {
                    // substring keeps the prefix and replace then removes it, leaving only the
                    // relative path.
                    url = url.substring(url.indexOf(path)).replace(path, "");
                }
                map.put("url", UrlService.getAttachmentFullUrl(url));
            });
        }
        return data;
    }

    /**
     * Fills the combo of login source types, loads the saved config map and pushes each entry into
     * the model, then opens the advanced panel if any bundle is stored. IS_COMMON ends up "0" when
     * the enabled service returned data and "1" when values came from the MC store; saveImage2MC
     * reads it later.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        try {
            List selectList = defaultUserSourceTypeSelect();
            boolean isEnableLoginConfig = LoginConfigUtils.isEnableLoginConfig();
            String configData = null;
            // With login config enabled the per-account service is asked first; IS_COMMON is set
            // to "0" here and overwritten below if that lookup is empty.
            if (isEnableLoginConfig) {
                IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();

                BasLoginConfigParam basLoginConfigParam = wrapperData(CONFIG_KEY, null);
                BasLoginConfigParam loginConfigParam = basLoginConfigService.get(basLoginConfigParam);
                configData = loginConfigParam.getValue();
                this.getPageCache().put(IS_COMMON, "0");
            }
            // An empty service result, or a disabled login config, falls back to the MC store, and
            // "1" records that these values are shared.
            if (StringUtils.isEmpty(configData)) {
                configData = LoginMCServiceUtil.getMcData(CONFIG_KEY);
                this.getPageCache().put(IS_COMMON, "1");
            }
            if (StringUtils.isNotEmpty(configData)) {
                Map<String, String> dataMap = (Map<String, String>) SerializationUtils.fromJsonString(configData, Map.class);
                dataMap.forEach((k, v) -> {
                    if (LINK_DATA.equals(k)) {
                        this.getPageCache().put(LINK_KEY, v);
                    } else if (MULTI_LANG_FIELD.contains(k)) {
                        // A bracketed value is a saved locale map. For example "[zh_CN=Welcome,
                        // en_US=Hi]" loses its brackets, splits on "," into "zh_CN=Welcome" and "
                        // en_US=Hi", and gives keys trimmed to zh_CN and en_US.
                        if (v.contains("[") && v.contains("]")) {
                            String multiValue = v.substring(1, v.length() - 1);
                            String[] multivalueArr = multiValue.split(",");
                            Map<String, String> map = new HashMap<>();
                            for (String value : multivalueArr) {
                                String[] valueArr = value.split("=");
                                // Only a piece with exactly one "=" keeps its text; a piece with
                                // none or several maps its trimmed key to an empty string.
                                if (valueArr.length == 2) {
                                    map.put(StringUtils.trim(valueArr[0]), valueArr[1]);
                                } else {
                                    map.put(StringUtils.trim(valueArr[0]), "");
                                }
                            }
                            this.getModel().setValue(k, map);
                        } else {
                            this.getModel().setValue(k, v);
                        }
                    } else {
                        // A missing, empty or unknown source type falls back to "2", so the combo
                        // never holds a value absent from its items.
                        if (k.equals(LOGIN_SOURCE_TYPE_VALUE)) {
                            if (Objects.isNull(v) || StringUtils.isEmpty(v)) {
                                v = DEFAULT_SOURCE_TYPE_COSMIC;
                            } else if (!isContainSelect(selectList, v)) {
                                v = DEFAULT_SOURCE_TYPE_COSMIC;
                            }
                        } else if (HIDDEN_RESET_PD.equals(k)) {
                            // Visibility is set directly from the stored text here; the same rule
                            // is applied by propertyChanged when the user edits the switch.
                            boolean newValue = Boolean.parseBoolean(v);
                            this.getView().setVisible(!newValue, RESET_PD);
                        } else if (SHOWVIEWPWDBTN.equals(k)) {
                            boolean newValue = Boolean.parseBoolean(v);
                            this.getView().setVisible(newValue, "showviewpwdicon");
                        }
                        this.getModel().setValue(k, v);
                    }
                });

            }
        } catch (Exception e) {
            logger.info("获取登录配置异常", e);
        }

        // All three setAdvopen calls run without short-circuiting, so every bundle's page-cache
        // slot is refreshed from the store even after the first hit.
        boolean isAdvopen = false;
        // 已配置自定义文件时展开高级设置
        if (setAdvopen(ATTACH_FILES, FILE_KEY)) {
            isAdvopen = true;
        }
        if (setAdvopen(ICONFONT_FILES, ICONFONT_KEY)) {
            isAdvopen = true;
        }

        if (setAdvopen(LOGINPAGE_ATTACH_FILES, LOGINPAGE_FILE_KEY)) {
            isAdvopen = true;
        }
        // With no stored bundle the open indicator and the panel are hidden and the status is
        // recorded as "false", so the first toggle click shows the panel.
        if (!isAdvopen) {
            this.getView().setVisible(Boolean.FALSE, ADVOPEN, ADV_SETTING_PANEL_KEY);
            this.getPageCache().put(ADV_SETTING_PANEL_STATUS, "false");
        }
    }

    /**
     * Builds the request for BasLoginConfigService with sync flag "0" and locale "zh_CN"; a null
     * or empty value is left unset, which is how lookups are built.
     */
    private BasLoginConfigParam wrapperData(String key, String value) {
        BasLoginConfigParam basLoginConfigParam = new BasLoginConfigParam();
        basLoginConfigParam.setIsSynCommon("0");
        basLoginConfigParam.setLocaleid("zh_CN");
        basLoginConfigParam.setKey(key);
        if (StringUtils.isNotEmpty(value)) {
            basLoginConfigParam.setValue(value);
        }
        return basLoginConfigParam;
    }

    /**
     * Removes the page slot first so stale data from an earlier load cannot remain. A store read
     * failure is logged and treated as no data. A non-empty, non-"null" value is cached and the
     * panel switch is set to the open state.
     */
    private boolean setAdvopen(String fileInfoPageCacheKey, String mcKey) {
        //读取mc得到配置mcID
        String attachFileStrs = "";
        try {
            this.getPageCache().remove(fileInfoPageCacheKey);
            //读取mc zkey
            attachFileStrs = LoginMCServiceUtil.getMcData(mcKey);
        } catch (Exception e) {
            logger.info("获取自定义文件数据异常:" + mcKey, e);
        }
        if (StringUtils.isNotEmpty(attachFileStrs) && !"null".equals(attachFileStrs)) {
            this.getPageCache().put(fileInfoPageCacheKey, attachFileStrs);
            this.getPageCache().put(ADV_SETTING_PANEL_STATUS, "true");
            Label advSettingSwitch = this.getControl(ADVLABEL);
            advSettingSwitch.setText(getDescription());
            this.getView().setVisible(Boolean.FALSE, ADVCLOSE);
            this.getView().setVisible(Boolean.TRUE, ADVOPEN);
            return true;
        }
        return false;
    }

    /**
     * With login config enabled only the current account's source types are offered; otherwise all
     * accounts of the tenant. A null account list returns null before the combo is touched, and an
     * empty item list sets the model to "2".
     */
    private List defaultUserSourceTypeSelect() {
        String tenantAlias = RequestContext.get().getTenantCode();

        List<Account> centerList = new ArrayList<>(8);

        // new ArrayList with capacity 8 is replaced in the disabled branch by the list
        // AccountUtils returns.
        if (LoginConfigUtils.isEnableLoginConfig()) {
            Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
            centerList.add(account);
        } else {
            centerList = AccountUtils.getAllAccounts(tenantAlias);
        }

        // Only the disabled branch can produce null here, from getAllAccounts.
        if (centerList == null) {
            return null;
        }
        ComboEdit comboEdit = this.getControl(LOGIN_SOURCE_TYPE_VALUE);
        List<ComboItem> list = getCaptionMethod(centerList);
        comboEdit.setComboItems(list);

        if (list.isEmpty()) {
            this.getModel().setValue(LOGIN_SOURCE_TYPE_VALUE, DEFAULT_SOURCE_TYPE_COSMIC);
        }
        return list;
    }

    /**
     * Each account's type list such as "[1,3]" loses its brackets and splits on ",", giving items
     * "1" and "3" with captions from UserSourceTypeEnum. An SMS item is added when the app
     * parameter open_sms_login is true. Accounts without brackets add nothing.
     */
    private List<ComboItem> getCaptionMethod(List<Account> centerList) {
        List<ComboItem> list = new ArrayList<>(centerList.size());
        for (Account center : centerList) {
            String userSourceTypeOutput = center.getUserSourceTypeOutput();
            if (userSourceTypeOutput.contains("[") && userSourceTypeOutput.contains("]")) {
                String userSourceTypeStr = userSourceTypeOutput.substring(1, userSourceTypeOutput.length() - 1);
                String[] userSourceTypeArr = userSourceTypeStr.split(",");
                for (String value : userSourceTypeArr) {
                    int type = Integer.parseInt(value);
                    String loginSourceTypeValue = UserSourceTypeEnum.getLoginSourceTypeValue(type);
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(loginSourceTypeValue));
                    item.setValue(value);
                    list.add(item);
                }
            }
        }

        // Loads the application parameters from cache to read the open_sms_login switch; the
        // result may be null, which skips the SMS item.
        AppParam appParam = new AppParam("83bfebc8000037ac", "15", ParameterOrgUtils.getParamRootOrgId(), 0L);
        Map<String, Object> parameters = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        if (parameters != null && parameters.containsKey("open_sms_login") && Boolean.parseBoolean(String.valueOf(parameters.get("open_sms_login")))) {
            int type = UserSourceTypeEnum.SMS.getType();
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(UserSourceTypeEnum.getLoginSourceTypeValue(type)));
            item.setValue(String.valueOf(type));
            list.add(item);
        }
        // 有序
        Set<ComboItem> personSet = new TreeSet<>((o1, o2) -> o1.getValue().compareTo(o2.getValue()));
        // The TreeSet compares values as strings, so items repeated across accounts collapse to
        // one and order is lexical: "10" sorts before "2".
        personSet.addAll(list);

        return new ArrayList<>(personSet);
    }

    /**
     * Linear scan comparing the given value with each item's value string; a null
     * defaultSourceType is never reached because the caller handles empty values first.
     */
    private boolean isContainSelect(List<ComboItem> listSelect, String defaultSourceType) {

        final Iterator<ComboItem> iter = listSelect.iterator();

        while (iter.hasNext()) {
            final ComboItem item = iter.next();
            if (defaultSourceType.equals(item.getValue())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Save checks permission, runs save2MC and logs the outcome. The three toggle keys flip the
     * advanced panel using the cached status. The two link controls open the link dialog.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("save".equals(key)) {
            //权限校验
            if (!checkSavePermission()) {
                // Without permission nothing is saved and no operation log is written.
                this.getView().showErrorNotification(ResManager.loadKDString("无“登录页配置”的“保存”权限，请联系管理员。", "TenantLoginConfigPlugin_17", BOS_PORTAL_PLUGIN));
                return;
            }
            // save2MC shows its own success or failure message; the boolean here only chooses the
            // text written to the operation log.
            boolean result = save2MC();
            String opDesc = result ? ResManager.loadKDString("保存成功。", "TenantLoginConfigPlugin_11", BOS_PORTAL_PLUGIN) : ResManager.loadKDString("保存失败。", "TenantLoginConfigPlugin_10", BOS_PORTAL_PLUGIN);
            String bizAppId = "18XSXYEL8//U";
            String entityId = "sys_login_config";
            String opName = ResManager.loadKDString("修改保存", "TenantLoginConfigPlugin_15", BOS_PORTAL_PLUGIN);
            String opMsg = ResManager.loadKDString("修改登录页配置%s", "TenantLoginConfigPlugin_16", BOS_PORTAL_PLUGIN);
            opDesc = String.format(opMsg, opDesc);
            // The log is written on failure too, with the result text filled into the "%s" of the
            // message.
            writeLog(bizAppId, entityId, opName, opDesc);
        } else if (ADVLABEL.equals(key) || ADVOPEN.equals(key) || ADVCLOSE.equals(key)) {
            Label advSettingSwitch = this.getControl(ADVLABEL);
            // A missing status parses as false, so the first click shows the panel.
            String advPanelStatus = this.getPageCache().get(ADV_SETTING_PANEL_STATUS);
            if (Boolean.parseBoolean(advPanelStatus)) {
                hideAdvSettingPanel();
                this.getPageCache().put(ADV_SETTING_PANEL_STATUS, "false");
                advSettingSwitch.setText(ResManager.loadKDString("高级设置", "TenantLoginConfigPlugin_5", BOS_PORTAL_PLUGIN));
                this.getView().setVisible(Boolean.TRUE, ADVCLOSE);
                this.getView().setVisible(Boolean.FALSE, ADVOPEN);
            } else {
                showAdvSettingPanel();
                this.getPageCache().put(ADV_SETTING_PANEL_STATUS, "true");
                advSettingSwitch.setText(getDescription());
                this.getView().setVisible(Boolean.FALSE, ADVCLOSE);
                this.getView().setVisible(Boolean.TRUE, ADVOPEN);
            }
        } else if (LINK_ZOON_KEY.equals(key) || "linksettinglabel".equals(key)) {
            // Changes made in the dialog come back through closedCallBack under action id
            // "linksetting".
            showSettingForm();
        }
    }

    /**
     * Checks the current user against the app id and form id of this form as it was opened.
     */
    private boolean checkSavePermission() {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        String formId = this.getView().getFormShowParameter().getFormId();
        return PermissionServiceHelper.checkPermission(userId, appId, formId, "0=KX5+QVF5+R");
    }

    /**
     * Opens the link dialog as a modal with the current link list as custom parameter "linkData".
     * Failure to read the list is only logged and the dialog still opens, just without data.
     */
    private void showSettingForm() {

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sys_linksetting");

        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);

        parameter.setOpenStyle(openStyle);
        CloseCallBack closeCallBack = new CloseCallBack(this, "linksetting");
        parameter.setCloseCallBack(closeCallBack);
        try {
            // The page cache wins over the saved config, so edits made in an earlier dialog and
            // not yet saved are shown again.
            String linkDataStr = this.getPageCache().get(LINK_KEY);

            if (StringUtils.isEmpty(linkDataStr)) {

                IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();
                String configData = LoginConfigUtils.getLoginConfigValue(basLoginConfigService, CONFIG_KEY);
                if (StringUtils.isNotEmpty(configData)) {
                    Map<String, String> dataMap = (Map<String, String>) SerializationUtils.fromJsonString(configData, Map.class);
                    linkDataStr = dataMap.get(LINK_DATA);
                }
            }

            if (StringUtils.isNotEmpty(linkDataStr)) {

                List<Map<String, Object>> collection = (List<Map<String, Object>>) SerializationUtils.fromJsonString(linkDataStr, List.class);
                parameter.setCustomParam(LINK_DATA1, collection);
            }

        } catch (Exception e) {
            logger.info("获取链接数据异常", e);
        }
        // Runs outside the try, so the dialog opens even when link data could not be read.
        this.getView().showForm(parameter);
    }

    /**
     * Only the "linksetting" action is handled; a null return (dialog closed without data) changes
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("linksetting".equals(evt.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData != null) {
                Map<String, Object> data = (Map<String, Object>) returnData.get("value");
                DynamicObjectCollection collection = (DynamicObjectCollection) data.get(LINK_DATA1);
                if (collection != null) {
                    // The list is kept only in the page cache; it reaches the store when the user
                    // saves.
                    this.getPageCache().put(LINK_KEY, SerializationUtils.toJsonString(collection));
                }
            }
        }
    }

    /**
     * Keeps dependent controls in step with switches and flags image edits. Reset-password
     * visibility is the inverse of its switch; the view-password icon follows its switch directly.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (HIDDEN_RESET_PD.equals(propertyName)) {
            boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            this.getView().setVisible(!newValue, RESET_PD);
        }

        if (SHOWVIEWPWDBTN.equals(propertyName)) {
            boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            this.getView().setVisible(newValue, "showviewpwdicon");
        }

        // Only bgimg, logoimg and tabimg set the flag; lefttoplogoimg changes do not trigger a
        // rebuild of the image zip.
        if (Arrays.asList(imageArray).contains(propertyName)) {
            this.getPageCache().put(IMAGE_FLAG, "true");
        }

    }


    /**
     * Builds hyperlink metadata with key and id set to the same value and adds it to the link zone
     * container at runtime.
     */
    private void createHyperLink(String key, String name, String url) {
        Container linkZoon = this.getControl(LINK_ZOON_KEY);
        HyperlinkAp hyper = new HyperlinkAp();
        hyper.setKey(key);
        hyper.setId(key);
        hyper.setName(new LocaleString(name));
        hyper.setLinkUrl(url);

        Map<String, Object> runtimeMeta = hyper.createControl();
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(runtimeMeta);

        linkZoon.addControls(items);

    }

    /**
     * Each panel runs its own zip check, then doAfterValidate records the outcome. Nothing happens
     * for a null or empty URL array.
     */
    @Override
    public void upload(UploadEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        Object[] data = evt.getUrls();
        if (data != null && data.length > 0) {
            String flag = "true";
            // Copies the array into a list; the elements stay the same map objects, so the
            // iconfont check's added "dir" entry is kept when the list is serialized.
            List<Object> newFileInfos = new ArrayList<>(Arrays.asList(data));
            if (FILE_PANEL_KEY.equals(key)) {
                doAfterValidate(VALIDATE, ATTACH_FILES, check(newFileInfos), evt, newFileInfos);
            } else if (ICONFONT_PANEL_KEY.equals(key)) {
                doAfterValidate(ICONFONT_VALIDATE, ICONFONT_FILES, checkAndSetDirIconfont(newFileInfos), evt, newFileInfos);
            } else if (LOGINPAGE_FILE_PANEL_KEY.equals(key)) {
                doAfterValidate(LOGINPAGE_VALIDATE, LOGINPAGE_ATTACH_FILES, checkLoginIndexFile(newFileInfos), evt, newFileInfos);
            }
        }
    }

    /**
     * Records the check result under validateType. A failure cancels the upload with the tip
     * stored by the check under validateType + "_tips", e.g. "iconfont_validate" + "_tips" gives
     * "iconfont_validate_tips". A success replaces the cached list with the new one and sets the
     * change mark.
     */
    private void doAfterValidate(String validateType, String filesName, boolean validate, UploadEvent evt, List<Object> newFileInfos) {
        this.getPageCache().put(validateType, Boolean.toString(validate));
        if (!validate) {
            evt.setCancel(true);
            // The tip key is derived by suffix, which is why every tips constant equals its
            // validate key plus "_tips".
            evt.setCancelMsg(this.getPageCache().get(validateType + "_tips"));
        } else {
            // The new list replaces the old one rather than being merged with it.
            this.getPageCache().put(filesName, SerializationUtils.toJsonString(newFileInfos));

            // 标记文件已变更，保存时才刷新mc数据
            this.getPageCache().put(filesName + FILECHANGE, "true");
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
    }

    /**
     * Every uploaded zip must be non-empty, contain only allowed suffixes, and have both index.js
     * and index_m.js at its root; the first failing zip ends the check with false. A null list
     * fails.
     */
    private boolean check(List<Object> newFileInfos) {
        if (newFileInfos == null) {
            return false;
        }
        for (Object newFileInfo : newFileInfos) {
            Map<String, Object> sourceData = (Map<String, Object>) newFileInfo;

            List<FileInfo> fileInfos = getFileInfo((String) sourceData.get("url"));

            if (fileInfos.size() == 0) {
                return false;
            }

            if (!checkSuffix(FILE_WHITE_LIST, fileInfos, VALIEDATA_TIPS)) {
                return false;
            }

            // Entry names must match exactly, so a bundle holding only "dist/index.js" fails.
            if (!checkExist(fileInfos)) {
                this.getPageCache().put(VALIEDATA_TIPS, getEntryFileNotExistMsg());
                return false;
            }

        }
        return true;
    }

    /**
     * Same rules as check, but the root must contain both login_index.js and login_index_m.js and
     * tips go to the login-page key.
     */
    private boolean checkLoginIndexFile(List<Object> newFileInfos) {
        if (newFileInfos == null) {
            return false;
        }
        for (Object newFileInfo : newFileInfos) {
            Map<String, Object> sourceData = (Map<String, Object>) newFileInfo;
            List<FileInfo> fileInfos = getFileInfo((String) sourceData.get("url"));
            if (CollectionUtils.isEmpty(fileInfos)) {
                return false;
            }
            if (!checkSuffix(FILE_WHITE_LIST, fileInfos, LOGINPAGE_VALIEDATA_TIPS)) {
                return false;
            }
            // Exact full-path match, so both files must sit at the zip root.
            boolean fileExist = fileInfos.stream().map(FileInfo::getFullPath).collect(Collectors.toCollection(ArrayList::new)).containsAll(new ArrayList<>(Arrays.asList("login_index.js", "login_index_m.js")));
            if (!fileExist) {
                this.getPageCache().put(LOGINPAGE_VALIEDATA_TIPS, this.getLoginpageFileNotExistMsg());
                return false;
            }
        }
        return true;
    }


    /**
     * Same pattern with the iconfont suffix list and font directory rules, and on success each
     * file map also gets "dir" set to its first entry's path.
     */
    private boolean checkAndSetDirIconfont(List<Object> newFileInfos) {
        if (newFileInfos == null) {
            return false;
        }
        for (Object newFileInfo : newFileInfos) {
            Map<String, Object> sourceData = (Map<String, Object>) newFileInfo;

            List<FileInfo> fileInfos = getFileInfo((String) sourceData.get("url"));

            if (fileInfos.size() == 0) {
                return false;
            }

            if (!checkSuffix(ICONFONT_FILE_WHITE_LIST, fileInfos, ICONFONT_VALIEDATA_TIPS)) {
                return false;
            }

            if (!checkIconfontExist(fileInfos)) {
                return false;
            }

            // Uses whatever entry comes first in the zip, e.g. "font/" when the directory entry is
            // written first.
            sourceData.put("dir", fileInfos.get(0).getFullPath());
        }
        return true;
    }

    /**
     * Removing a file clears the page slots and at once clears the web client files and stores
     * "null", so a removal takes effect without clicking Save.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (FILE_PANEL_KEY.equals(key)) {
            this.getPageCache().remove(VALIDATE);
            this.getPageCache().remove(ATTACH_FILES);
            // The custom-file and login-page bundles use tenant-scoped keys from getUniqueId,
            // while the iconfont bundle uses ICONFONT_KEY itself as its web client key.
            removeMcData(FILE_KEY, getUniqueId(ATTACH_FILES));
        } else if (ICONFONT_PANEL_KEY.equals(key)) {
            this.getPageCache().remove(ICONFONT_VALIDATE);
            this.getPageCache().remove(ICONFONT_FILES);
            removeMcData(ICONFONT_KEY, ICONFONT_KEY);
        } else if (LOGINPAGE_FILE_PANEL_KEY.equals(key)) {
            this.getPageCache().remove(LOGINPAGE_VALIDATE);
            this.getPageCache().remove(LOGINPAGE_ATTACH_FILES);
            removeMcData(LOGINPAGE_FILE_KEY, getUniqueId(LOGINPAGE_ATTACH_FILES));
        }
    }

    /**
     * Clears the web client files first and then writes "null" to the store; a failure in either
     * is logged and shown as a save failure.
     */
    private void removeMcData(String mcKey, String webClientKey) {
        try {
            setWebClientFiles(null, webClientKey);
            LoginMCServiceUtil.saveMcData(mcKey, "null");
        } catch (Exception e) {
            logger.info("TenantLoginConfigPlugin--removeMcData", e);
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "TenantLoginConfigPlugin_10", BOS_PORTAL_PLUGIN));
        }
    }

    /**
     * Opens the uploaded temp file as a zip with GBK entry names and returns one FileInfo per
     * entry. Directory entries get a null suffix, and file suffixes are taken from the last dot
     * and include it. Read errors are shown to the user and whatever was collected, often nothing,
     * is returned, which callers treat as failure.
     */
    private List<FileInfo> getFileInfo(String url) {
        String failedTips = new LocaleString(ResManager.loadKDString("下载文件失败。", "TenantLoginConfigPlugin_6", BOS_PORTAL_PLUGIN)).toString();

        InputStream in = null;
        ArchiveEntry zipEntry = null;
        ZipArchiveInputStream zipInput = null;
        List<FileInfo> data = new ArrayList<>();
        try {
            in = getInputStreamByUrl(url);
            if (in != null) {
                // GBK is the charset used to decode entry names, so names in that encoding compare
                // correctly against the expected entry files.
                zipInput = new ZipArchiveInputStream(in, "GBK");
                while ((zipEntry = zipInput.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        data.add(new FileInfo(zipEntry.getName(), null, zipEntry));
                    } else {
                        // 记录文件后缀，供后续白名单校验
                        String fileFullPath = zipEntry.getName();
                        int idx = fileFullPath.lastIndexOf('.');
                        // For example "css/a.min.css" gives ".css" and a name without any dot
                        // gives null.
                        String suffix = idx != -1 ? fileFullPath.substring(idx) : null;
                        data.add(new FileInfo(fileFullPath, suffix, zipEntry));
                    }
                }

                // An empty zip stores its tip under the custom-file tips key and also shows it
                // directly.
                if (data.size() == 0) {
                    this.getPageCache().put(VALIEDATA_TIPS, getZipNullMsg());
                    this.getView().showErrorNotification(getZipNullMsg());
                }
            } else {
                this.getView().showErrMessage(String.format(ResManager.loadKDString("文件url: %s", "TenantLoginConfigPlugin_7", BOS_PORTAL_PLUGIN), url), failedTips);
            }

        } catch (Exception e) {
            // The exception text is shown together with the URL; the method still returns the list
            // gathered so far.
            this.getView().showErrMessage(e.getMessage() + "\r\n" + url, failedTips);
        } finally {
            try {
                if (zipInput != null) {
                    zipInput.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                this.getView().showErrMessage(e.getMessage(), failedTips);
            }
        }

        return data;
    }

    /**
     * Returns false at the first entry whose lower-cased suffix is not allowed, after storing a
     * tip naming that entry and the allowed list; entries with a null suffix pass.
     */
    private boolean checkSuffix(Set<String> suffix_white_list, List<FileInfo> fileInfos, String tipsKey) {
        for (FileInfo fileInfo : fileInfos) {
            if (fileInfo.getSuffix() != null && !suffix_white_list.contains(fileInfo.getSuffix().toLowerCase())) {
                // The allowed list comes from a HashSet, so the order of suffixes in the message
                // is not fixed.
                String tips = String.format(getIllegalFileSuffixMsg(), fileInfo.getFullPath(), String.join("、", suffix_white_list));
                this.getPageCache().put(tipsKey, tips);
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the exact names index.js and index_m.js are both among the entry paths.
     */
    private boolean checkExist(List<FileInfo> fileInfos) {
        List<String> fileNames = new ArrayList<>();
        fileInfos.forEach(fileInfo -> {
            fileNames.add(fileInfo.getFullPath());
        });
        return fileNames.containsAll(new ArrayList<String>(Arrays.asList("index.js", "index_m.js")));
    }

    /**
     * Requires an explicit "font/" directory entry and the entries font/iconfont.css and
     * font/iconfont.json. Each failure both shows a notification and stores the tip for the
     * cancelled upload.
     */
    private boolean checkIconfontExist(List<FileInfo> fileInfos) {
        boolean hasFontDir = false;
        List<String> fileNames = new ArrayList<>(fileInfos.size());
        for (FileInfo fileInfo : fileInfos) {
            String path = fileInfo.getFullPath();
            // Only a directory entry named exactly "font/" counts; files under font/ alone do not
            // set the flag.
            if ("font/".equals(path)) {
                hasFontDir = true;
            }
            fileNames.add(path);
        }
        if (!hasFontDir) {
            String msg = ResManager.loadKDString("压缩文件根目录下需要包含font目录。", "TenantLoginConfigPlugin_8", BOS_PORTAL_PLUGIN);
            this.getView().showErrorNotification(msg);
            this.getPageCache().put(ICONFONT_VALIEDATA_TIPS, msg);
            return false;
        }
        // Both files must be directly inside font/; deeper paths do not match.
        boolean isExist = fileNames.containsAll(new ArrayList<String>(Arrays.asList("font/iconfont.css", "font/iconfont.json")));
        if (!isExist) {
            String msg = ResManager.loadKDString("上传的压缩包里font目录下没有iconfont.css或iconfont.json文件，请处理。", "TenantLoginConfigPlugin_9", BOS_PORTAL_PLUGIN);
            this.getView().showErrorNotification(msg);
            this.getPageCache().put(ICONFONT_VALIEDATA_TIPS, msg);
            return false;
        }
        return true;
    }

    /**
     * Temp uploads are moved to the file service under the form's service app and form id with
     * their uid and name; any other URL is taken as already stored and returned as is.
     */
    private String save2FileService(String tempUrl, String uid, String fileName) {
        if (isTempUrl(tempUrl)) {
            return AttachmentServiceHelper.saveTempToFileService(tempUrl, this.getView().getFormShowParameter().getServiceAppId(),
                    this.getView().getFormShowParameter().getFormId(), uid, fileName);
        } else {
            return tempUrl;
        }
    }

    /**
     * The real path gets a leading slash and is URL-encoded as a whole before the server base is
     * prefixed, so "t/a.zip" becomes "%2Ft%2Fa.zip" after the base.
     */
    private String getFileServerFullPath(String path) {
        String uploadPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
        // encodeUrl encodes "/" too, which is why the whole path appears as a single encoded
        // segment.
        return getFileServer() + encodeUrl(addStartSlash(uploadPath));
    }

    /**
     * Temp uploads are recognised by the "tempfile/download.do?configKey" marker in the URL; null
     * or empty is not temp.
     */
    private boolean isTempUrl(String url) {
        return StringUtils.isNotEmpty(url) && url.contains("tempfile/download.do?configKey");
    }

    /**
     * Local memory cache per account under "custLoginConfig" with timeout 20 * 60 (1200) and at
     * most 50 items; here it is used only to drop the cached logo URL.
     */
    private LocalMemoryCache getCache() {

        CacheConfigInfo info = new CacheConfigInfo();
        // CacheConfigInfo timeout is set to 1200 in whatever unit that class uses.
        info.setTimeout(20 * 60);
        info.setMaxItemSize(50);
        return CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(RequestContext.getOrCreate().getAccountId(),
                        "custLoginConfig", info);


    }

    /**
     * Saves in a fixed order: the three bundles, then the images, then the config map, then cache
     * clearing. A failing step stops the rest, while steps already done stay saved. KDException
     * failures get the details from getErrorMsg and a hint about the MC address; other exceptions
     * show their message.
     */
    private boolean save2MC() {
        this.getView().getActionResult();

        boolean isEnableLoginConfig = LoginConfigUtils.isEnableLoginConfig();
        try {
            // Custom files and login-page scripts use tenant-scoped web client keys; the iconfont
            // bundle uses ICONFONT_KEY.
            saveAttachmentData(ATTACH_FILES, FILE_KEY, GLOBAL_PATH, getUniqueId(ATTACH_FILES));
            saveAttachmentData(ICONFONT_FILES, ICONFONT_KEY, "iconfont", ICONFONT_KEY);
            saveAttachmentData(LOGINPAGE_ATTACH_FILES, LOGINPAGE_FILE_KEY, LOGINPAGE_PATH, getUniqueId(LOGINPAGE_ATTACH_FILES));
            // Images run before the config map, and both receive the same enabled flag so they go
            // to the same store.
            saveImage2MC(isEnableLoginConfig);
            // The config map is written last among the stores, just before caches are cleared so
            // readers do not pick up old entries.
            saveConfigData(isEnableLoginConfig);

            //清除缓存
            clearLoginPageCache();
        } catch (Exception e) {
            logger.info("save2MC error", e);
            String errorMsg = null;
            String title = ResManager.loadKDString("保存失败。", "TenantLoginConfigPlugin_10", BOS_PORTAL_PLUGIN);
            // KDException is shown with args, message and stack trace plus the MC hint appended to
            // the title.
            if (e instanceof KDException) {
                errorMsg = getErrorMsg(e);
                String message = ResManager.loadKDString("可能是MC地址配置错误或MC网络请求超时等原因导致，请联系技术人员进行排查。", "TenantLoginConfigPlugin_19", BOS_PORTAL_PLUGIN);
                title = title + message;
            } else {
                errorMsg = e.getMessage();
            }
            this.getView().showMessage(title, errorMsg, MessageTypes.Default);
            return false;

        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TenantLoginConfigPlugin_11", BOS_PORTAL_PLUGIN));
        return true;
    }

    /**
     * Collects each listed model value that is not null into a map, adds the link list from the
     * page cache, and saves the JSON to the service when login config is enabled or to the MC
     * store otherwise.
     */
    private void saveConfigData(boolean isEnableLoginConfig) {
        Map<String, String> data = new HashMap<>(wordTypeArray.length);
        for (String key : wordTypeArray) {
            Object object = this.getModel().getValue(key);
            if (object != null) {
                // Locale values are stored as their entrySet text, the exact form the bracket
                // parsing in afterCreateNewData reads back.
                if (object instanceof OrmLocaleValue) {
                    // entrySet().toString() yields a form like "[zh_CN=Welcome, en_US=Hi]".
                    String valueOrm = ((OrmLocaleValue) object).entrySet().toString();
                    data.put(key, StringUtils.trim(valueOrm));
                } else {
                    String value = String.valueOf(object);
                    if (IMAGE_FIELD.contains(key)) {
                        // Image fields lose "?v=" or "&v=" and are mapped to the real path, so the
                        // stored value does not carry a version parameter.
                        value = FileServiceExtFactory.getImageFileServiceExt().getRealPath(removeVersion(value));
                    }
                    data.put(key, StringUtils.trim(value));
                }
            }
        }

        // An empty link slot leaves "linkdata" out of the map instead of storing an empty value.
        String linkDataStr = this.getPageCache().get(LINK_KEY);

        if (StringUtils.isNotEmpty(linkDataStr)) {
            data.put(LINK_DATA, linkDataStr);
        }

        // The whole map replaces the previous stored value; fields that were null are simply
        // absent afterwards.
        if (isEnableLoginConfig) {
            IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();
            BasLoginConfigParam basLoginConfigParam = wrapperData(CONFIG_KEY, SerializationUtils.toJsonString(data));
            basLoginConfigService.saveOrUpdate(basLoginConfigParam);
        } else {
            LoginMCServiceUtil.saveMcData(CONFIG_KEY, SerializationUtils.toJsonString(data));
        }
    }

    /**
     * Writes an application log entry for the current user, org, client type and IP; a logging
     * failure is only logged and never affects the save result.
     */
    private void writeLog(String bizAppId, String entityId, String opName, String opDesc) {
        AppLogInfo appLogInfo = new AppLogInfo();
        long userId = RequestContext.get().getCurrUserId();
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setBizAppID(bizAppId);
        appLogInfo.setBizObjID(entityId);
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        // Failure to write the log must not turn a completed save into an error, so it is caught
        // here.
        try {
            LogServiceHelper.addLog(appLogInfo);
        } catch (Exception e) {
            logger.info("TenantLoginConfigPlugin writeLog error", e);
        }
    }

    /**
     * Cluster name, then the key, then the tenant id, concatenated without separators.
     */
    private static String getIconFontKey(String key) {
        return Instance.getClusterName() + key + RequestContext.get().getTenantId();
    }


    /**
     * Drops every cached copy of login data so the login page reads the new values: the local logo
     * URL, the image flag, tenant-level MC entries and, for each account of the tenant, the
     * account-level entries.
     */
    private void clearLoginPageCache() {
        getCache().remove(URL_CACHE_KEY);
        this.getPageCache().remove(IMAGE_FLAG);
        // 清除缓存
        String tenantId = RequestContext.get().getTenantId();
        // Accounts are looked up with the tenant id here, whereas defaultUserSourceTypeSelect
        // passes the tenant code.
        List<Account> accountList = AccountUtils.getAllAccounts(tenantId);

        // Tenant-level MC entries use the store key followed directly by the tenant id.
        CacheLoginData.remove(MC, CONFIG_KEY + tenantId);
        CacheLoginData.remove(MC, FILE_KEY + tenantId);
        CacheLoginData.remove(MC, LOGINPAGE_FILE_KEY + tenantId);
        CacheLoginData.remove(MC, IMAGE_MCDATA + tenantId);

        CacheLoginData.remove(MC, _TENANT_LOGIN_CONFIG + tenantId + "_" + ATTACH_FILES);
        CacheLoginData.remove(MC, _TENANT_LOGIN_CONFIG + tenantId + "_" + LOGINPAGE_ATTACH_FILES);

        // LoginConfigUtils' cache holds the logo URL per tenant and per account, both removed
        // below.
        LocalMemoryCache localcache = LoginConfigUtils.getCache();
        localcache.remove(URL_CACHE_KEY + tenantId);
        iconfontcache.remove(getIconFontKey(_MC_ICONFONT_DATA));

        // Per-account entries are cleared for every account so each picks up the new config.
        for (Account account : accountList) {
            String accountId = account.getAccountId();
            CacheLoginData.remove(MC, CONFIG_KEY + accountId);
            CacheLoginData.remove(MC, IMAGE_FILE_KEY + accountId);
            CacheLoginData.remove(MC, IMAGE_MCDATA + accountId);
            localcache.remove(URL_CACHE_KEY + accountId);

        }
    }


    /**
     * Source of the images packed into the image zip; protected, so a subclass can supply another
     * file service.
     */
    protected FileService getFileService() {
        return FileServiceFactory.getImageFileService();
    }

    /**
     * Runs when an image field changed or when login config is enabled and the loaded values came
     * from the shared store, so the account gets its own image record. The previous zip is
     * deleted, failures only logged. A new zip is built and uploaded. Then either the record and
     * web client files are cleared or a new record is stored and pushed.
     */
    private void saveImage2MC(boolean isEnableLoginConfig) throws Exception {

        String mcKey = "image_mcdata";

        String isChange = this.getPageCache().get(IMAGE_FLAG);

        String isCommon = this.getPageCache().get(IS_COMMON);

        // needCahnge covers the case where shared values were loaded under an enabled login
        // config, so saving writes account-level image data even without an image edit.
        boolean needCahnge = isEnableLoginConfig && "1".equals(isCommon);

        if (Boolean.parseBoolean(isChange) || needCahnge) {

            IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();
            // The previous record is read through LoginConfigUtils before deciding what to delete.
            String imageFilePathData = LoginConfigUtils.getLoginConfigValue(basLoginConfigService, mcKey);
            if (StringUtils.isNotEmpty(imageFilePathData) && !"null".equals(imageFilePathData)) {
                try {
                    Map<String, String> dataMap = (Map<String, String>) SerializationUtils.fromJsonString(imageFilePathData, Map.class);
                    String deletePath = dataMap.get(FILE_SERVER_URL);
                    FileService fileService = FileServiceFactory.getAttachmentFileService();
                    // Deletes the old zip by the stored full server URL; any failure is logged and
                    // the save goes on.
                    fileService.delete(deletePath);
                } catch (Exception e) {
                    logger.info("delete error", e);
                }
            }

            // Three random digits and a UUID are added to the zip name, so the local working file is
            // not shared between saves; the stored path is also made unique by the UUID in
            // uploadToFileServer.
            String fileName = new StringBuilder("tenantConfigImage").append(StringUtils.randomNumber(3)).append(UUID.randomUUID().toString().replace("-", "")).append(".zip").toString();

            List<String> imageNames = new ArrayList<>(8);

            // Returns null when no image field has a value; imageNames is filled with the names of
            // the zip entries.
            String path = createZipAndUpload(fileName, imageNames, isEnableLoginConfig);

            BasLoginConfigParam basLoginConfigParam = wrapperData(mcKey, "null");

            // No images means the image web client files are emptied and "null" is stored as the
            // record.
            if (path == null) {
                setWebClientFiles(null, getUniqueId(IMAGE_FILE_KEY));
                if (isEnableLoginConfig) {
                    basLoginConfigService.saveOrUpdate(basLoginConfigParam);
                } else {
                    LoginMCServiceUtil.saveMcData(mcKey, "null");
                }
            } else {
                List<Map<String, Object>> data = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();

                map.put("name", fileName);
                // Full server URL = server base + encoded path; it is what the next save deletes.
                map.put(FILE_SERVER_URL, getFileServer() + path);
                map.put("imageNames", imageNames);
                map.put("version", System.currentTimeMillis());
                // 上传文件生成url
                map.put("url", path);

                data.add(map);
                // Pushes the zip to web client files under the tenant-scoped image key, first by
                // stream and then by path.
                saveWithFileServeriOrDownloadPath(data, IMAGE_PATH, getUniqueId(IMAGE_FILE_KEY));


                if (isEnableLoginConfig) {
                    basLoginConfigParam.setValue(SerializationUtils.toJsonString(map));
                    basLoginConfigService.saveOrUpdate(basLoginConfigParam);
                } else {
                    LoginMCServiceUtil.saveMcData(mcKey, SerializationUtils.toJsonString(map));
                }

            }
            // Drops cached image data under both the tenant id and the account id, since either
            // may have been read before.
            CacheLoginData.remove(MC, IMAGE_FILE_KEY + RequestContext.get().getTenantId());
            CacheLoginData.remove(MC, IMAGE_FILE_KEY + RequestContext.get().getAccountId());
            CacheLoginData.remove(MC, mcKey + RequestContext.get().getTenantId());
            CacheLoginData.remove(MC, mcKey + RequestContext.get().getAccountId());
        }

    }

    /**
     * Packs bgimg, logoimg and tabimg into a local zip. Each entry is the field name plus the
     * account id (login config enabled) or the tenant id, plus the image suffix, e.g. "bgimg" + id
     * + ".png". Empty fields are skipped. Any error is wrapped in a KDException.
     */
    private String createZipAndUpload(String fileName, List<String> imageNames, boolean isEnableLoginConfig) throws Exception {

        // FilenameUtils.getName keeps only the final name part, so the zip is written in the
        // process working directory.
        FileOutputStream out = new FileOutputStream(new File(FilenameUtils.getName(fileName)));
        boolean hasImg = false;
        BufferedInputStream bis = null;
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (String image : imageArray) {
                Object url = this.getModel().getValue(image);
                if (url != null && !StringUtils.isEmpty(url.toString())) {
                    hasImg = true;
                    String imageUrl = removeVersion(url.toString());
                    imageUrl = FileServiceExtFactory.getImageFileServiceExt().getRealPath(imageUrl);

                    String fileType = imageUrl.substring(imageUrl.lastIndexOf('.'));

                    InputStream inputStream = getFileService().getInputStream(imageUrl);
                    String imageName = image;

                    // Account ids are used when login config is enabled, matching the per-account
                    // store used in that mode.
                    if (isEnableLoginConfig) {
                        imageName += RequestContext.get().getAccountId() + fileType;
                    } else {
                        imageName += RequestContext.get().getTenantId() + fileType;
                    }
                    imageNames.add(imageName);
                    ZipEntry entry = new ZipEntry(imageName);
                    zos.putNextEntry(entry);
                    // Copies the image in 1024-byte chunks into the current zip entry.
                    int bufferLen = 1024;
                    int count;
                    byte[] data = new byte[bufferLen];
                    bis = new BufferedInputStream(inputStream);
                    while ((count = bis.read(data, 0, bufferLen)) != -1) {
                        zos.write(data, 0, count);
                    }
                    // Each image stream is closed as soon as it is copied and bis reset, so the
                    // finally block only closes a stream left open by an error.
                    safeClose(bis);
                    bis = null;
                }

            }

        } catch (Exception e) {
            // The original exception is kept as cause so save2MC can report it through
            // getErrorMsg.
            throw new KDException(e, new ErrorCode("createZipAndUpload error", "createZipAndUpload error"));
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    DisCardUtil.discard();
                }
            }
        }
        // Returns null when none of the image fields has a value. The caller then stores "null"
        // and clears the image web client files. The local zip is deleted whether the upload
        // succeeds, fails or is skipped.
        try {
            return hasImg ? uploadToFileServer(fileName) : null;
        } finally {
            deleteFile(fileName);
        }
    }

    /**
     * Cuts the URL at "?v=" or else at "&v=": "a.png?v=3" gives "a.png" and "x?p=1&v=3" gives
     * "x?p=1"; a URL with neither is returned unchanged.
     */
    private String removeVersion(String imageUrl) {
        if (imageUrl.contains("?v=")) {
            imageUrl = imageUrl.substring(0, imageUrl.indexOf("?v="));
        } else if (imageUrl.contains("&v=")) {
            imageUrl = imageUrl.substring(0, imageUrl.indexOf("&v="));
        }
        return imageUrl;
    }

    /**
     * Uploads the local zip to the attachment service under a path built from tenant, account, a
     * new UUID and the file name, then returns the real path with a leading slash, URL-encoded.
     */
    private String uploadToFileServer(String fileName) throws Exception {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(new File(FilenameUtils.getName(fileName)));
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            RequestContext rc = RequestContext.get();
            String uuid = UUID.randomUUID().toString().replace("-", "");
            // The fresh UUID keeps the stored path distinct for each upload, even for the same
            // file name.
            String pathParam = FileNameUtils.getAttachmentFileName(rc.getTenantId(), rc.getAccountId(), uuid, fileName);
            // 映射到存储时使用的名称
            FileItem item = new FileItem(fileName, pathParam, inputStream);
            String path = fileService.upload(item);
            // The upload result is mapped to the real path before encoding, the same form
            // getFileServerFullPath produces.
            path = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
            return encodeUrl(addStartSlash(path));
        } finally {
            if (inputStream != null) {
                safeClose(inputStream);
            }
        }
    }

    /**
     * Null is ignored and close failures are discarded, so callers can use it in finally blocks.
     */
    public static void safeClose(InputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
                DisCardUtil.discard();
            }
        }
    }

    /**
     * Uses the same FilenameUtils.getName form as the writer so it removes the same
     * working-directory file; a failed delete is ignored.
     */
    private void deleteFile(String fileName) {
        try {
            File file = new File(FilenameUtils.getName(fileName));
            if (file.exists()) {
                boolean delete = file.delete();
                if (delete) {
                    DisCardUtil.discard();
                }
            }
        } catch (Exception e) {
            DisCardUtil.discard();
        }
    }

    /**
     * Runs only for a bundle marked as changed. Temp URLs are moved to the file service, each
     * entry gets an encoded URL and a time stamp, new uploads also get their full server URL, and
     * the list is stored and cached. An empty list clears web client files and stores "null". The
     * mark is removed only after success, so a failed save is retried next time.
     */
    private void saveAttachmentData(String fileInfoPageCacheKey, String mcKey, String destPath, String webClientKey) throws Exception {
        // 点击才会变更，未变更不刷新mc，zkey
        String filechangekey = fileInfoPageCacheKey + FILECHANGE;
        String filechange = this.getPageCache().get(filechangekey);
        // Without the change mark nothing is written, so an unchanged bundle keeps its stored data
        // and web client files.
        if (StringUtils.isEmpty(filechange)) {
            return;
        }
        String attachFiles = this.getPageCache().get(fileInfoPageCacheKey);

        if (StringUtils.isNotEmpty(attachFiles)) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) SerializationUtils.fromJsonString(attachFiles, List.class);
            boolean isTempUrl = false;
            for (Map<String, Object> map : data) {
                String url = (String) map.get(URL);
                String uid = (String) map.get("uid");
                String name = (String) map.get("name");
                //临时文件直接转到文件服务器，附件文件直接原地址
                String newURL = save2FileService(url, uid, name);
                // The URL in the stored entry is encoded with encodeUrl, so "/" becomes "%2F".
                map.put(URL, encodeUrl(newURL));
                map.put("time", "" + System.currentTimeMillis());
                // The check uses the original URL, before it was moved, to know whether this entry
                // is a new upload.
                if (isTempUrl(url)) {
                    map.put(FILE_SERVER_URL, getFileServerFullPath(newURL));
                    isTempUrl = true;
                }
            }
            // Web client files are pushed only when at least one entry was newly uploaded.
            if (isTempUrl) {
                saveWithFileServeriOrDownloadPath(data, destPath, webClientKey);
            }
            String serialData = SerializationUtils.toJsonString(data);
            // The stored list and the page cache get the same JSON, so a later save without
            // changes sees the processed URLs.
            LoginMCServiceUtil.saveMcData(mcKey, serialData);
            this.getPageCache().put(fileInfoPageCacheKey, serialData);
        } else {
            // Order matters: web client files are cleared before "null" is stored, as in
            // removeMcData.
            setWebClientFiles(null, webClientKey);
            LoginMCServiceUtil.saveMcData(mcKey, "null");
        }
        // Clearing the mark last means any exception above leaves the bundle flagged as changed.
        this.getPageCache().remove(filechangekey);
    }

    /**
     * For tenant "t1" and "attachfiles" gives "_tenant_login_config_t1_attachfiles", the same
     * string clearLoginPageCache removes from cached login data.
     */
    private String getUniqueId(String suffix) {
        return _TENANT_LOGIN_CONFIG + RequestContext.get().getTenantId() + "_" + suffix;
    }


    /**
     * Returns the cached custom-file entries whose uid is not among the new file infos, or an
     * immutable empty list when none remain or nothing is cached.
     */
    private List<Map<String, Object>> getUnionCollectionWithPageCache(List<Object> newFileInfos) {
        String filesFromCacheStr = this.getPageCache().get(ATTACH_FILES);
        if (StringUtils.isNotEmpty(filesFromCacheStr)) {
            List<Map<String, Object>> filesFromCache = (List<Map<String, Object>>) SerializationUtils.fromJsonString(filesFromCacheStr, List.class);
            Iterator<Map<String, Object>> it = filesFromCache.iterator();
            while (it.hasNext()) {
                Map<String, Object> map = it.next();
                String oldFileId = (String) map.get("uid");
                newFileInfos.forEach(item -> {
                    Map<String, Object> sourceData = (Map<String, Object>) item;
                    if (oldFileId.equals(sourceData.get("uid"))) {
                        it.remove();
                    }
                });
            }
            // Collections.EMPTY_LIST cannot be modified, so callers must not add to the result.
            return filesFromCache.size() > 0 ? filesFromCache : Collections.EMPTY_LIST;
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * First tries to upload the first entry's stream through MCUploadFileUtil; any exception there
     * is logged and treated as not uploaded. Otherwise it sends a path list, relative or not per
     * the tenant's attachment.second.dev property, and on failure retries once with the other
     * choice; a second failure propagates.
     */
    private void saveWithFileServeriOrDownloadPath(List<Map<String, Object>> data, String destPath, String key) throws Exception {
        boolean uploadFile = false;
        try {
            uploadFile = MCUploadFileUtil.setWebClientFiles(convertData(data, destPath, key));
        } catch (Exception e) {
            logger.info("setWebClientFiles with inputstream error", e);
        }
        // A true result means the stream upload was accepted and the path-based call is not
        // needed.
        if (uploadFile) return;

        // The tenant property decides which path form is tried first.
        boolean isRelativePath = isAttachmentSecondDev(RequestContext.get().getTenantId());
        try {
            setWebClientFilesWithRelativePath(data, destPath, key, isRelativePath);
        } catch (Exception e) {
            logger.info("setWebClientFiles first error", e);
            // The retry flips the flag; its exception is not caught here and reaches save2MC.
            setWebClientFilesWithRelativePath(data, destPath, key, !isRelativePath);
        }
    }

    /**
     * Builds the stream upload request from the first entry only, reading its "url" from the
     * attachment service. fileServerPath is set twice and the FILE_SERVER_URL value wins. An empty
     * developer id throws.
     */
    private MCUploadFileDto convertData(List<Map<String, Object>> data, String destPath, String key) {
        if (data == null) {
            return null;
        }
        // Only the first entry is sent; an empty list fails here and the caller falls back to the
        // path upload.
        Map<String, Object> item = data.get(0);
        if (item == null) {
            return null;
        }
        MCUploadFileDto dto = new MCUploadFileDto();
        String url = (String) item.get(URL);
        String name = (String) item.get("name");
        dto.setDestPath(destPath);
        dto.setName(name);
        dto.setServerType("FS");
        dto.setNeedUpdate(true);
        dto.setFileServerPath(url);
        dto.setKeys(key);
        InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
        dto.setInputStream(inputStream);
        String fileServerUrl = (String) item.get(FILE_SERVER_URL);
        // Overrides the earlier setFileServerPath with the full server URL, which is null for
        // entries that were not newly uploaded.
        dto.setFileServerPath(fileServerUrl);
        dto.setTenantId(RequestContext.get().getTenantId());
        dto.setDcid(RequestContext.get().getAccountId());
        String isv = ISVServiceHelper.getISVInfo().getId();
        // Same developer-id requirement as setWebClientFiles, with the same message.
        if (StringUtils.isEmpty(isv)) {
            throw new RuntimeException(ResManager.loadKDString("开发商标识为空，保存失败。", "TenantLoginConfigPlugin_13", BOS_PORTAL_PLUGIN) + "\r\n"
                    + ResManager.loadKDString("请联系管理员前往“开发平台”填写开发商标识。", "TenantLoginConfigPlugin_14", BOS_PORTAL_PLUGIN));
        }
        dto.setIsv(isv);
        return dto;
    }

    /**
     * Passes the relative-path choice on as the text "true" or "false".
     */
    private void setWebClientFilesWithRelativePath(List<Map<String, Object>> data, String destPath, String key, boolean isRelativePath) throws Exception {
        List<kd.bos.mc.webclient.File> files = getListFile(data, destPath, isRelativePath);
        setWebClientFiles(files, key, String.valueOf(isRelativePath));
    }

    /**
     * Sends no relative-path flag; used when clearing files or pushing them without that choice.
     */
    private void setWebClientFiles(List<kd.bos.mc.webclient.File> listFile, String key) throws Exception {
        setWebClientFiles(listFile, key, null);
    }

    /**
     * Registers files for the given key with the current account, tenant and developer id. A null
     * list is sent as an empty list, which is how a bundle's files are cleared. An empty developer
     * id throws before any request is made.
     */
    private void setWebClientFiles(List<kd.bos.mc.webclient.File> listFile, String key, String isRelativePath) throws Exception {
        String isv = ISVServiceHelper.getISVInfo().getId();
        if (StringUtils.isEmpty(isv)) {
            throw new RuntimeException(ResManager.loadKDString("开发商标识为空，保存失败。", "TenantLoginConfigPlugin_13", BOS_PORTAL_PLUGIN) + "\r\n"
                    + ResManager.loadKDString("请联系管理员前往“开发平台”填写开发商标识。", "TenantLoginConfigPlugin_14", BOS_PORTAL_PLUGIN));
        }
        WebClientFiles client = new WebClientFiles();
        client.setDcid(RequestContext.get().getAccountId());
        client.setIsv(isv);
        client.setKeys(key);
        client.setTenantId(RequestContext.get().getTenantId());
        // Collections.EMPTY_LIST stands for "no files", so the same call serves for clearing.
        client.setFiles(listFile == null ? Collections.EMPTY_LIST : listFile);
        client.setIsRelativePath(isRelativePath);
        LoginMCServiceUtil.getMcService().setWebClientFiles(client);
    }

    /**
     * Maps each entry to a web client file under destPath with server type "FS". The URL is an
     * encrypted download URL built from the entry's "url" in the relative-path case, else its
     * FILE_SERVER_URL, falling back to "url" when that is absent. Null data gives an immutable
     * empty list.
     */
    private List<kd.bos.mc.webclient.File> getListFile(List<Map<String, Object>> data, String destPath, boolean isAttachmentSecondDev) {
        if (data != null) {
            List<kd.bos.mc.webclient.File> listFile = new ArrayList<>();
            data.forEach(item -> {
                String url;
                // 二开环境， 使用相对路径
                if (isAttachmentSecondDev) {
                    // The stored relative path is placed after the download prefix and then
                    // encrypted by AttachmentServiceHelper.
                    url = AttachmentServiceHelper.getEncreptURL("/attachment/download.do?path=/" + item.get(URL).toString());
                } else {
                    Object value = item.get(FILE_SERVER_URL);
                    url = value == null ? null : value.toString();
                }
                // Entries that were not new uploads have no FILE_SERVER_URL and use their stored
                // "url".
                if (url == null) {
                    url = item.get(URL).toString();
                }

                logger.info("for mc url:" + url);
                String name = (String) item.get("name");
                kd.bos.mc.webclient.File file = new kd.bos.mc.webclient.File();
                file.setDestPath(destPath);
                file.setName(name);
                file.setServerType("FS");//恒定
                file.setNeedUpdate(true);
                file.setFileServerPath(url);
                listFile.add(file);
            });
            return listFile;
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Rewrites each entry's "url" in place through replaceEnableSessionId and returns the same
     * list.
     */
    private List<Map<String, Object>> attachNewSessionId(List<Map<String, Object>> data) {
        if (data != null && data.size() > 0) {
            data.forEach(map -> {
                map.put(URL, replaceEnableSessionId((String) map.get(URL)));
            });
        }
        return data;
    }

    /**
     * Removes the kdedcba parameter and re-encrypts the rest. For "a/b?x=1&kdedcba=abc": "?"
     * becomes ";", the part after the first ";" splits into "x=1" and "kdedcba=abc", the match is
     * removed leaving "a/b?x=1&", the trailing "&" is cut and "a/b?x=1" is encrypted.
     */
    private String replaceEnableSessionId(String url) {
        if (!StringUtils.isNotEmpty(url)) {
            return url;
        }
        // Treating "?" like ";" lets one split find the query part whichever separator the URL
        // uses.
        String _temp_url = url.replace('?', ';');
        String sessionIdStr = "";
        if (_temp_url.contains(";")) {
            String[] arr = _temp_url.split(";")[1].split("&");
            for (String s : arr) {
                if ("kdedcba".equals(s.split("=")[0])) {
                    sessionIdStr = s;
                    break;
                }
            }
        }
        // With no match sessionIdStr is empty and replace changes nothing; the original URL is
        // returned below.
        String newUrl = url.replace(sessionIdStr, "");
        if (newUrl.endsWith("&")) {
            newUrl = newUrl.substring(0, newUrl.length() - 1);
        }

        // Only URLs that actually had the parameter are re-encrypted.
        return StringUtils.isNotEmpty(sessionIdStr) ? AttachmentServiceHelper.getEncreptURL(newUrl) : url;
    }

    /**
     * Encodes the whole string as UTF-8 form data, so "/" becomes "%2F" and a space becomes "+";
     * null or empty is returned as given.
     */
    private String encodeUrl(String url) {
        try {
            return StringUtils.isNotEmpty(url) ? URLEncoder.encode(url, StandardCharsets.UTF_8.name()) : url;
        } catch (UnsupportedEncodingException e) {
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("URL编码异常。", "TenantLoginConfigPlugin_12", BOS_PORTAL_PLUGIN));
            return url;
        }
    }


    /**
     * One record per zip entry produced by getFileInfo: the entry's full path inside the zip, its
     * suffix with the leading dot (null for directories and dot-less names), and the entry itself.
     */
    private static class FileInfo {
        private String fullPath;
        private String suffix;
        private ArchiveEntry zipEntry;

        public FileInfo(String fullPath, String suffix, ArchiveEntry zipEntry) {
            this.fullPath = fullPath;
            this.suffix = suffix;
            this.zipEntry = zipEntry;
        }

        public String getFullPath() {
            return fullPath;
        }

        public void setFullPath(String fullPath) {
            this.fullPath = fullPath;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public ArchiveEntry getZipEntry() {
            return zipEntry;
        }

        public void setZipEntry(ArchiveEntry zipEntry) {
            this.zipEntry = zipEntry;
        }
    }


    /**
     * Only the panel's visibility changes here; the toggle labels and cached status are set by
     * click.
     */
    private void hideAdvSettingPanel() {
        this.getView().setVisible(Boolean.FALSE, ADV_SETTING_PANEL_KEY);
    }

    private void showAdvSettingPanel() {
        this.getView().setVisible(Boolean.TRUE, ADV_SETTING_PANEL_KEY);
    }

    /**
     * For a KDException: its args joined with no separator, then the message and the stack trace
     * text, each on its own line; other exceptions give their message and null gives "".
     */
    private String getErrorMsg(Exception e) {
        if (e == null) {
            return "";
        }
        if (e instanceof KDException) {
            KDException kde = (KDException) e;
            Object[] args = kde.getArgs();
            StringBuilder buf = new StringBuilder();
            if (args != null && args.length > 0) {
                for (Object o : args) {
                    buf.append(o);
                }
            }

            buf.append("\r\n");
            buf.append(kde.getMessage());
            buf.append("\r\n");
            buf.append(kde.getStackTraceMessage());
            return buf.toString();
        } else {
            return e.getMessage();
        }
    }

    /**
     * Uploaded files are read from the temp-file cache by their URL; an empty URL returns null,
     * which getFileInfo reports as a failed download.
     */
    private InputStream getInputStreamByUrl(String url) {
        if (StringUtils.isNotEmpty(url)) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            return cache.getInputStream(url);
        }
        return null;
    }

    /**
     * "a/b" becomes "/a/b"; a path that already starts with "/" is returned unchanged.
     */
    private String addStartSlash(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

}
