/*
 * Shows the account's initial password masked, switches between masked and plain input, and lets
 * an admin edit, check and save it once. The stored value is read first from a per-account key
 * through DefaultPwdUtils, and from system parameters if that is blank or fails. Edit mode is
 * marked by a status entry in the page cache. While that entry is set, changeValue copies typed
 * input into the cache, and the save operation checks those cached values before asking for
 * confirmation. Confirming encrypts the cached password with the account id and writes it under
 * the same per-account key, which then blocks further edits.
 */
package kd.bos.portal.plugin.pwd;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.utils.DefaultPwdUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 默认密码业务处理类
 */
public class DefaultPwdService {

    // 初始密码
    public static final String DEFAULT_KEY = "default_pwd";
    // 确认初始密码
    public static final String CONFIRM_KEY = "confirm_pwd";
    // 初始密码(密文)
    public static final String DEFAULT_KEY_ENCRYPT = "default_pwd_encrypt";
    // 确认初始密码(密文)
    public static final String CONFIRM_KEY_ENCRYPT = "confirm_pwd_encrypt";
    // 输入值缓存key前缀
    public static final String ENCRYPT = "is_encrypt";
    // 工具栏
    public static final String TOOLBARAP = "toolbarap";
    // 保存操作
    public static final String BTN_SAVE = "btn_save";
    // 编辑操作
    public static final String BTN_EDIT = "btn_edit";
    // 返回操作
    public static final String BTN_RETURN = "btn_return";
    // 关闭操作
    public static final String BTN_CLOSE = "btn_close";
    // 表单状态
    private static final String STATUS = "status";
    // 编辑
    private static final String EDIT = "edit";
    // 返回
    private static final String RETURN = "return";
    // 密码规定为最小长度8位，且包含数字、大小写字母和特殊字符
    private static final String regex = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^&+=])(?=\\S+$).{8,50}$";
    // 资源包
    protected static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    // div样式
    private static final String DIV_STYLE_FONT_SIZE = "<div style=\"font-size: 14px; margin-left: 48px; margin-top: 8px;\">";
    // div结束标签
    private static final String DIV = "</div>";

    // span样式-加粗
    private static final String SPAN_STYLE_FONT_WEIGHT_BOLD = "<span style=\"font-weight: bold;\">";
    // span
    private static final String SPAN = "</span>";

    // html控件
    public static final String HTMLAP = "htmlap";
    // 显示状态缓存key后缀
    public static final String SHOW = "show";

    public static final String LABEL = "_label";

    // 保存密码
    public static final String SAVEKEY = "savepwd";

    // 日志
    private static Log logger;
    // 初始密码key
    public static final String LOGIN_DEFAULT_KEY = "login_default_pwd";
    // 四种密码
    private static List<String> pwdList = new ArrayList(4);

    static {
        // The plain and masked keys for both the password and its confirmation, listed so
        // showEditView can blank all four in one loop.
        pwdList.add(DEFAULT_KEY);
        pwdList.add(CONFIRM_KEY);
        pwdList.add(DEFAULT_KEY_ENCRYPT);
        pwdList.add(CONFIRM_KEY_ENCRYPT);
        logger = LogFactory.getLog(DefaultPwdService.class);
    }

    // 视图
    private IFormView view;
    // 数据
    private IDataModel model;
    // 缓存
    private IPageCache pageCache;

    /**
     * Every method works through these three references. The edit status and typed passwords are
     * kept in the page cache, not in fields of this class.
     */
    public DefaultPwdService(IFormView view, IDataModel model, IPageCache pageCache) {
        this.view = view;
        this.model = model;
        this.pageCache = pageCache;
    }

    /**
     * 点击事件,区分点击了哪个文本框
     */
    public void textClick(EventObject evt) {
        // The source control's key picks the branch in showPwdName. Keys that match no case do
        // nothing.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // 显示文本框名称
        showPwdName(key);
    }


    /**
     * Each eye toggle copies the current value into the field about to be shown before swapping
     * visibility, so the password survives the switch. For example, close_eye copies
     * default_pwd_encrypt into default_pwd, hides the masked panel and shows the plain one.
     */
    private void showPwdName(String clickName) {
        switch (clickName) {
            // 眼睛是加密的
            case "close_eye":
                model.setValue(DefaultPwdService.DEFAULT_KEY, model.getValue(DefaultPwdService.DEFAULT_KEY_ENCRYPT));
                view.setVisible(Boolean.FALSE, new String[]{"default_pwd_encrypt_flex"});
                view.setVisible(Boolean.TRUE, new String[]{"default_pwd_flex"});
                // 缓存标识状态
                pageCache.put(DefaultPwdService.DEFAULT_KEY + SHOW, DefaultPwdService.DEFAULT_KEY);
                break;
            case "open_eye":
                model.setValue(DefaultPwdService.DEFAULT_KEY_ENCRYPT, model.getValue(DefaultPwdService.DEFAULT_KEY));
                view.setVisible(Boolean.FALSE, new String[]{"default_pwd_flex"});
                view.setVisible(Boolean.TRUE, new String[]{"default_pwd_encrypt_flex"});
                // 缓存标识状态
                pageCache.put(DefaultPwdService.DEFAULT_KEY + SHOW, DefaultPwdService.DEFAULT_KEY_ENCRYPT);
                break;
            case "open_eye_confirm":
                model.setValue(DefaultPwdService.CONFIRM_KEY_ENCRYPT, model.getValue(DefaultPwdService.CONFIRM_KEY));
                view.setVisible(Boolean.FALSE, new String[]{"confirm_pwd_flex"});
                view.setVisible(Boolean.TRUE, new String[]{"confirm_pwd_encrypt_flex"});
                // 缓存标识状态
                pageCache.put(DefaultPwdService.CONFIRM_KEY + SHOW, DefaultPwdService.DEFAULT_KEY_ENCRYPT);
                break;
            case "close_eye_confirm":
                model.setValue(DefaultPwdService.CONFIRM_KEY, model.getValue(DefaultPwdService.CONFIRM_KEY_ENCRYPT));
                view.setVisible(Boolean.FALSE, new String[]{"confirm_pwd_encrypt_flex"});
                view.setVisible(Boolean.TRUE, new String[]{"confirm_pwd_flex"});
                // 缓存标识状态
                pageCache.put(DefaultPwdService.CONFIRM_KEY + SHOW, DefaultPwdService.DEFAULT_KEY_ENCRYPT);
                break;
            default:
        }
    }

    /**
     * 表单数据初始化
     */
    public void renderData() {
        // 拼接须知内容
        String msg = String.format(ResManager.loadKDString("%1$s须知："
                        + "%2$s%3$s1.默认初始密码为123456，%4$s仅支持修改一次初始密码，%5$s修改后将无法再次修改，请%6$s谨慎%7$s操作。%8$s"
                        + "%9$s2.修改初始密码强度要求最小长度8位，且包含数字、大小写字母、特殊字符。%10$s"
                        + "%11$s3.初始密码属于激活前密码，用户%12$s首次登录时%13$s需通过%14$s短信或邮箱验证码%15$s验证用户身份并强制修改个人密码。%16$s"
                        + "%17$s4.修改后的初始密码仅对新用户生效，历史用户保留原密码。%18$s", "DefaultPwdService_0",
                BOS_PORTAL_PLUGIN),
                // 第1点
                DIV_STYLE_FONT_SIZE, DIV, DIV_STYLE_FONT_SIZE, SPAN_STYLE_FONT_WEIGHT_BOLD, SPAN, SPAN_STYLE_FONT_WEIGHT_BOLD, SPAN, DIV,
                // 第2点
                DIV_STYLE_FONT_SIZE, DIV,
                // 第3点
                DIV_STYLE_FONT_SIZE, SPAN_STYLE_FONT_WEIGHT_BOLD, SPAN, SPAN_STYLE_FONT_WEIGHT_BOLD, SPAN,
                DIV,
                // 第4点
                DIV_STYLE_FONT_SIZE, DIV
        );
        // 获取html控件
        Html html = ((Html)this.view.getControl(HTMLAP));
        // The template's eighteen placeholders are filled in order by the fragments above. Each
        // point is wrapped in a styled div and key phrases in bold spans, so the Html control
        // renders formatted markup. Any placeholder added to the resource text needs a matching
        // argument here.
        html.setConent(msg);
    }

    /**
     * 获取缺省密码
     */
    private String getDefaultPassWord() {
        // The per-account value wins. A blank result or an exception falls through to the system
        // parameter default, and the exception is only logged at info level.
        try {
            // 从mc中获取的值
            String defaultPwd = getDefaultPwdFromMc();
            if (StringUtils.isNotBlank(defaultPwd)) {
                return defaultPwd;
            }
        } catch (Exception e) {
            logger.info("getDefaultPwdFromMc", e);
        }
        // 从系统的参数中获取值
        return DefaultParameterService.getDefaultValueByKey(DEFAULT_KEY);
    }

    /**
     * 从mc中获取默认密码
     */
    private String getDefaultPwdFromMc() {
        // The key is the account id followed by login_default_pwd. confirmCallBack writes the same
        // key, so this call sees what a save here has written.
        return DefaultPwdUtils.getDefaultPwd(RequestContext.get().getAccountId() + LOGIN_DEFAULT_KEY);
    }

    /**
     * 按钮操作
     */
    public void afterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        // 获取点击的按钮
        String opKey = args.getOperateKey();
        // Edit checks admin rights first, then the one-time rule, before any field is unlocked.
        if (EDIT.equals(opKey)) {
            // 判断是否为超级管理员
            if (!isAdminUser()) {
                showNotAdminMsg();
                return;
            }

            // A non-blank stored value means the password was already changed, so the form stays
            // read-only with an error. Otherwise the fields are cleared, and only then is the edit
            // status stored. That status is what makes changeValue start caching input.
            if (StringUtils.isNotBlank(getDefaultPwdFromMc())) {
                view.showErrorNotification(ResManager.loadKDString("初始密码仅允许修改一次，无法再次修改。", "DefaultPwdService_21",
                        BOS_PORTAL_PLUGIN));
                return;
            }

            // 编辑
            showEditView();
            // 编辑缓存
            pageCache.put(STATUS, EDIT);
        } else if (RETURN.equals(opKey)) {
            // 隐藏
            view.setVisible(Boolean.FALSE, new String[]{BTN_SAVE, BTN_RETURN, DefaultPwdService.CONFIRM_KEY_ENCRYPT + "_flex", "confirm_pwd_flex", "default_pwd_flex"});
            // 显示
            view.setVisible(Boolean.TRUE, new String[]{BTN_EDIT, BTN_CLOSE, "default_pwd_encrypt_flex"});
            // Return restores the read-only masked view and reloads the stored password, so what
            // was typed on screen is dropped.
            model.setValue(DEFAULT_KEY_ENCRYPT, getDefaultPassWord());
            // 编辑框不可以编辑状态
            view.setEnable(Boolean.FALSE, new String[]{DEFAULT_KEY, DefaultPwdService.DEFAULT_KEY_ENCRYPT});
        } else if (SAVEKEY.equals(opKey)) {
            // 获取值
            String input = pageCache.get(ENCRYPT + DEFAULT_KEY);
            // 判断是否为空
            if (StringUtils.isBlank(input)) {
                view.showErrorNotification(ResManager.loadKDString("请输入初始密码。", "DefaultPwdService_14",
                        BOS_PORTAL_PLUGIN));
                return;
            }

            // 密码是否包含空格或中文字符
            if (checkPsw(input)) {
                view.showErrorNotification(ResManager.loadKDString("密码不能包含空格及中文字符。", "DefaultPwdService_22",
                        BOS_PORTAL_PLUGIN));
                return;
            }

            // The checks run in a fixed order and stop at the first failure: blank password,
            // whitespace or wide characters, blank confirmation, strength rule, mismatch. Both
            // values come from the page cache, not from the fields.
            String confirm = pageCache.get(ENCRYPT + CONFIRM_KEY);
            if (StringUtils.isBlank(confirm)) {
                view.showErrorNotification(ResManager.loadKDString("请输入确认初始密码。", "DefaultPwdService_15", BOS_PORTAL_PLUGIN));
                return;
            }

            // The pattern needs 8 to 50 non-whitespace characters with at least one digit, one
            // lowercase letter, one uppercase letter and one of !@#$%^&+=. For example, Abcdef1!
            // passes. abcdef1! fails for lack of an uppercase letter, and Ab1!xyz fails at 7
            // characters.
            if (!input.matches(regex)) {
                view.showErrorNotification(ResManager.loadKDString("密码要求最小长度8位，且包含数字、大小写字母、特殊字符。", "DefaultPwdService_16", BOS_PORTAL_PLUGIN));
                return;
            }

            if (!input.equals(confirm)) {
                view.showErrorNotification(ResManager.loadKDString("两次输入的密码不一致，请重新输入。", "DefaultPwdService_17", BOS_PORTAL_PLUGIN));
                return;
            }
            // Nothing is saved here. The dialog's callback id savepwd is routed through the form
            // plugin to confirmCallBack, which does the write.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(SAVEKEY, formPlugin);
            String tip = ResManager.loadKDString("初始密码仅允许修改一次，此次修改后将无法再次修改，确认要修改吗？", "DefaultPwdService_18", BOS_PORTAL_PLUGIN);
            this.view.showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
        }
    }

    /**
     * 验证密码是否包含空格或者汉字
     */
    private boolean checkPsw(String password) {
        // Returns true when the password must be rejected. Splitting on runs of whitespace catches
        // inner spaces, since a b gives two parts. A trailing space still leaves one part after
        // the split, so the trim comparison catches it. A leading space fails both tests.
        String  pattern = "\\s{1,}";
        String[] split = password.split(pattern);
        if (StringUtils.isBlank(password) || split.length > 1 || !password.equals(password.trim()) || isContainChineseChar(password)) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否包含中文
     */
    private boolean isContainChineseChar(String value){
        // Matches any character above 0xFF. Any character outside the Latin-1 range, not only
        // Chinese, gets the password rejected.
        String pattern = "[^\\x00-\\xff]{1,}";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(value);
        return m.find();
    }

    /**
     * 显示编辑状态
     */
    private void showEditView() {
        // Swaps the edit and close buttons for save and return, shows the confirmation panel and
        // unlocks the password fields.
        view.setVisible(Boolean.FALSE, new String[]{BTN_EDIT, BTN_CLOSE});
        view.setVisible(Boolean.TRUE, new String[]{BTN_SAVE, BTN_RETURN, DefaultPwdService.CONFIRM_KEY_ENCRYPT +"_flex"});
        // 编辑框状态可编辑
        view.setEnable(Boolean.TRUE, new String[]{DefaultPwdService.DEFAULT_KEY, DefaultPwdService.DEFAULT_KEY_ENCRYPT});
        // 编辑数据初始化
        for (String s : pwdList) {
            // Blanking all four keys makes the edit start from empty fields, not from the stored
            // password.
            model.setValue(s, "");
        }
    }

    /**
     * 当非管理员修改密码时提示
     */
    private void showNotAdminMsg() {
        view.showErrorNotification(ResManager.loadKDString("初始密码仅超级管理员可修改。", "DefaultPwdService_20", BOS_PORTAL_PLUGIN));
    }

    /**
     * 判断是否是超级管理员
     */
    private boolean isAdminUser() {
        // The same check guards opening the form in DefaultPwdPlugin, so the user is checked again
        // when choosing edit.
        return PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId(), "10");
    }

    /**
     * 改变输入框数据
     */
    public void changeValue(PropertyChangedArgs e) {
        // 判断是否为编辑状态
        if (!EDIT.equals(pageCache.get(STATUS))) {
            // Only input made while the status is edit reaches the cache that the save reads.
            return;
        }
        // 获取当前改变的属性名
        String name = e.getProperty().getName();
        // 缓存初始密码值
        if (DEFAULT_KEY.equals(name) || DEFAULT_KEY_ENCRYPT.equals(name)) {
            // The plain and masked fields share one cache entry, so the value typed last in either
            // one is what gets checked and saved. Only the first entry of the change set is read.
            pageCache.put(ENCRYPT + DefaultPwdService.DEFAULT_KEY, (String)e.getChangeSet()[0].getNewValue());
        }

        // 缓存确认初始密码值
        if (CONFIRM_KEY.equals(name) || CONFIRM_KEY_ENCRYPT.equals(name)) {
            pageCache.put(ENCRYPT + CONFIRM_KEY, (String)e.getChangeSet()[0].getNewValue());
        }
    }

    /**
     * 表单加载前处理事件
     */
    public void beforeBindData() {
        // Starts read-only: the plain and confirmation panels and the save and return buttons are
        // hidden, and the masked field is filled with the stored password.
        view.setVisible(Boolean.FALSE, new String[]{DefaultPwdService.DEFAULT_KEY + "_flex", DefaultPwdService.CONFIRM_KEY_ENCRYPT + "_flex", DefaultPwdService.CONFIRM_KEY + "_flex", BTN_SAVE, BTN_RETURN});
        // 获取初始密码
        model.setValue(DefaultPwdService.DEFAULT_KEY_ENCRYPT, getDefaultPassWord());
        // 编辑框不可以编辑状态
        view.setEnable(Boolean.FALSE, new String[]{DefaultPwdService.DEFAULT_KEY, DefaultPwdService.DEFAULT_KEY_ENCRYPT});
    }

    /**
     * 提示框回调事件
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // 保存修改的密码
        if (StringUtils.equalsIgnoreCase(SAVEKEY, event.getCallBackId())
                && event.getResult() == MessageBoxResult.Yes) {
            // Runs only when the callback id equals savepwd in any case and the user chose Yes.
            // Cancel leaves the edit status and cached values in place.
            try {
                // 密码加密
                String accountId = RequestContext.get().getAccountId();
                // The cached password is AES-encrypted with the account id and written under the
                // key getDefaultPwdFromMc reads, so later edit attempts fail the one-time check.
                String encrypt = DefaultPwdUtils.AESEncrypt(pageCache.get(ENCRYPT + DEFAULT_KEY), accountId);
                DefaultPwdUtils.saveMcData(accountId + LOGIN_DEFAULT_KEY, encrypt);

                view.showSuccessNotification(ResManager.loadKDString("保存成功。", "OpConfirmListPlugin_8",
                        BOS_PORTAL_PLUGIN), 3000);

                view.setVisible(Boolean.FALSE, new String[]{BTN_SAVE, BTN_RETURN, DefaultPwdService.CONFIRM_KEY_ENCRYPT + "_flex", "confirm_pwd_flex", "default_pwd_flex"});
                view.setVisible(Boolean.TRUE, new String[]{DefaultPwdService.DEFAULT_KEY_ENCRYPT + "_flex", BTN_EDIT, BTN_CLOSE});
                view.setEnable(Boolean.FALSE, new String[]{DEFAULT_KEY, DefaultPwdService.DEFAULT_KEY_ENCRYPT});
                // Removing the status and both cached inputs ends edit mode. Field changes stop
                // being cached, and a later save finds no input until edit is chosen again.
                pageCache.remove(STATUS);
                pageCache.remove(ENCRYPT + DEFAULT_KEY);
                pageCache.remove(ENCRYPT + CONFIRM_KEY);
                this.view.updateView();
            } catch (Exception e) {
                // On failure the error is logged and shown, and the view stays as it was.
                logger.info("saveMcData", e);
                view.showErrorNotification(ResManager.loadKDString("保存失败。", "DefaultPwdService_23", BOS_PORTAL_PLUGIN));
            }
        }
    }

    /**
     * Called from DefaultPwdPlugin.initialize with the plugin itself. Toolbar clicks and clicks on
     * all four password fields then reach its click method and so textClick.
     */
    public void addClickListener(AbstractFormPlugin defaultPwdPlugin) {
        TextEdit defaultPwd = ((TextEdit) this.view.getControl(DefaultPwdService.DEFAULT_KEY));
        TextEdit confirmPwd = ((TextEdit) this.view.getControl(DefaultPwdService.CONFIRM_KEY));
        TextEdit defaultPwdE = ((TextEdit) this.view.getControl(DefaultPwdService.DEFAULT_KEY_ENCRYPT));
        TextEdit confirmPwdE = ((TextEdit) this.view.getControl(DefaultPwdService.CONFIRM_KEY_ENCRYPT));
        Toolbar toolbar = ((Toolbar) this.view.getControl(TOOLBARAP));
        toolbar.addClickListener(defaultPwdPlugin);
        defaultPwd.addClickListener(defaultPwdPlugin);
        confirmPwd.addClickListener(defaultPwdPlugin);
        defaultPwdE.addClickListener(defaultPwdPlugin);
        confirmPwdE.addClickListener(defaultPwdPlugin);
    }
}
