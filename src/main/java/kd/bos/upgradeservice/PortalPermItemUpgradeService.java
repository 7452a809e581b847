/*
 * Runs one upgrade step after an upgrade's SQL has run: it hands two fixed lists of permission
 * rows to PermissionServiceHelper and reports the combined outcome as an UpgradeResult.
 * afterExecuteSqlWithResult passes the five-element rows from buildData to
 * appendPermItemAuthUpgrade, then the four-element rows from noPermItemForm to
 * appendPermItemAuthByAppUpgrade, and gives each call its own StringBuilder. Both builders read
 * the static adminEntryIds array and put that same array object at the end of every row. The two
 * calls always run in that order, and the second runs even when the first reports not ok.
 */
package kd.bos.upgradeservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Overrides afterExecuteSqlWithResult of IUpgradeService. Both builders create new lists on every
 * call, so a repeated run hands the service the same data again.
 */
public class PortalPermItemUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PortalPermItemUpgradeService.class);

    /**
     * Holds the one entry id PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID. Every row built in this
     * class refers to this same array object, so a change to its contents would show in all rows
     * at once.
     */
    private static Long[] adminEntryIds = new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID};

    /**
     * Runs both permission updates and maps their results onto a new UpgradeResult. The parameters
     * ver, iteration, dbKey and sqlFileName are not read, so the outcome does not depend on which
     * SQL file triggered the step.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Created before the try block so that the catch block can still fill it.
        UpgradeResult result = new UpgradeResult();
        try {
            StringBuilder processInfo = new StringBuilder();
            // processInfo is passed to appendPermItemAuthUpgrade and is read back here only when
            // the error message is built.
            PermResult permResult = PermissionServiceHelper.appendPermItemAuthUpgrade(buildData(), processInfo);
            StringBuilder noPermProcessInfo = new StringBuilder();
            // This runs whatever the first call returned. A not-ok result from the first call does
            // not skip it, but an exception from the first call does, because control jumps to the
            // catch block.
            PermResult upgradeByAppPermResult = PermissionServiceHelper.appendPermItemAuthByAppUpgrade(noPermItemForm(), noPermProcessInfo);
            // Success needs both results to be ok. For example, if the first is ok and the second
            // is not, the result gets setSuccess(false) and a message that holds both progress
            // texts.
            if (permResult.isOk() && upgradeByAppPermResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // The first call is reported by the text it wrote into processInfo and the second
                // by the text it wrote into noPermProcessInfo and its result's toString, so the
                // message shows both outcomes whichever call failed.
                result.setErrorInfo(String.format("appendPermItemAuthUpgrade info:%s, appendPermItemAuthByAppUpgrade info:%s %s", processInfo.toString(), noPermProcessInfo.toString(), upgradeByAppPermResult.toString()));
            }
            return result;
        } catch (Exception e) {
            // The error info and the log both get the exception message, which is null for an
            // exception created without one.
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);
            // The cause is wrapped in a KDException with code "fail", so the caller gets a thrown
            // error rather than the result fields set just above.
            throw new KDException(e, new ErrorCode("fail", "PortalPermItemUpgradeService error"));
        }
    }

    /**
     * Builds the 15 rows for appendPermItemAuthByAppUpgrade. Each row has the form {String[]
     * holding one app id, form number, item id, adminEntryIds}. sysAppId is used for every form
     * except bos_shortcuts, whose five rows use ctsAppId.
     */
    private List<Object[]> noPermItemForm() {
        String sysLoginConfigForm = "sys_login_config";
        String sysAppId = "18XSXYEL8//U";
        String schemeGroupForm = "portal_group_user_rel";
        String onlineForm = "bos_smc_onlineuser_new";
        String shortcutsForm = "bos_shortcuts";
        String ctsAppId = "18XR3MJ0W0ET";
        String userprivacyForm = "userprivacystmt";
        String loginLogForm = "bos_login_log_new";
        // No pair of form and item id occurs twice in this list, although the id
        // "47150e89000000ac" alone appears under six different forms.
        Object[] sysLoginConfigSavePermItem = new Object[]{new String[]{sysAppId}, sysLoginConfigForm, "0=KX5+QVF5+R", adminEntryIds};
        Object[] sysLoginConfigSearchPermItem = new Object[]{new String[]{sysAppId}, sysLoginConfigForm, "47150e89000000ac", adminEntryIds};
        Object[] schemeGroupAddItem = new Object[]{new String[]{sysAppId}, schemeGroupForm, "0=KX5+RHU1BB", adminEntryIds};
        Object[] schemeGroupDeleteItem = new Object[]{new String[]{sysAppId}, schemeGroupForm, "4715e1f1000000ac", adminEntryIds};
        Object[] schemeGroupSearchItem = new Object[]{new String[]{sysAppId}, schemeGroupForm, "47150e89000000ac", adminEntryIds};
        Object[] onlineExportPermItem = new Object[]{new String[]{sysAppId}, onlineForm, "4730fc9f000004ae", adminEntryIds};
        Object[] onlineLogoutPermItem = new Object[]{new String[]{sysAppId}, onlineForm, "3=7DPH46=MDO", adminEntryIds};
        Object[] onlineSearchPermItem = new Object[]{new String[]{sysAppId}, onlineForm, "47150e89000000ac", adminEntryIds};
        Object[] shortcutsResetPermItem = new Object[]{new String[]{ctsAppId}, shortcutsForm, "3GRUDK+N10A2", adminEntryIds};
        Object[] shortcutsSavePermItem = new Object[]{new String[]{ctsAppId}, shortcutsForm, "0=KX5+QVF5+R", adminEntryIds};
        Object[] shortcutsDeletePermItem = new Object[]{new String[]{ctsAppId}, shortcutsForm, "4715e1f1000000ac", adminEntryIds};
        Object[] shortcutsSearchPermItem = new Object[]{new String[]{ctsAppId}, shortcutsForm, "47150e89000000ac", adminEntryIds};
        Object[] shortcutsAddPermItem = new Object[]{new String[]{ctsAppId}, shortcutsForm, "47156aff000000ac", adminEntryIds};
        Object[] userprivacySearchPermItem = new Object[]{new String[]{sysAppId}, userprivacyForm, "47150e89000000ac", adminEntryIds};
        Object[] loginLogSearchPermItem = new Object[]{new String[]{sysAppId}, loginLogForm, "47150e89000000ac", adminEntryIds};
        // Arrays.asList wraps the array in a fixed-size list, so adding or removing rows through
        // it throws UnsupportedOperationException. The array order is the order in which the rows
        // are passed on.
        List<Object[]> data = Arrays.asList(
                new Object[][]{
                        sysLoginConfigSavePermItem,
                        sysLoginConfigSearchPermItem,
                        schemeGroupAddItem,
                        schemeGroupDeleteItem,
                        schemeGroupSearchItem,
                        onlineExportPermItem,
                        onlineLogoutPermItem,
                        onlineSearchPermItem,
                        shortcutsResetPermItem,
                        shortcutsSavePermItem,
                        shortcutsDeletePermItem,
                        shortcutsSearchPermItem,
                        shortcutsAddPermItem,
                        userprivacySearchPermItem,
                        loginLogSearchPermItem
                }
        );
        // A new list is built on each call, so nothing is shared between runs except the
        // adminEntryIds array inside the rows.
        return data;
    }

    /**
     * Builds the 45 rows for appendPermItemAuthUpgrade, each in the form {form, viewPermItem,
     * form, item id, adminEntryIds}. The second element is viewPermItem in every row. The first
     * and third elements are the same form number in all rows except the two bos_log_operation
     * rows.
     */
    private List<Object[]> buildData() {
        // Used as the second element of all 45 rows, and also as the item id of logSearchPermItem.
        String viewPermItem = "47150e89000000ac";

        String contractForm = "contractsubject";
        //申请应用
        Object[] applyItem = new Object[]{contractForm,viewPermItem, contractForm, "3GIA8GE7UIG+", adminEntryIds};
        //参与注册
        Object[] registerItem = new Object[]{contractForm,viewPermItem, contractForm, "3GLACZBQFKNP", adminEntryIds};
        //三方开放授权
        Object[] authItem = new Object[]{contractForm,viewPermItem, contractForm, "3GLAGM7QG9C0", adminEntryIds};
        //上传营业执照
        Object[] uploadItem = new Object[]{contractForm,viewPermItem, contractForm, "3GLAKU95D0LY", adminEntryIds};
        //申请发送短信
        Object[] sendsmsItem = new Object[]{contractForm,viewPermItem, contractForm, "3GLANI7747Q2", adminEntryIds};

        //营业许可证
        String bizForm = "companyauth";
        //重新注册
        Object[] bizRegisterItem = new Object[]{bizForm,viewPermItem, bizForm, "3GLACZBQFKNP", adminEntryIds};
        //三方开放授权
        Object[] bizAuthItem = new Object[]{bizForm,viewPermItem, bizForm, "3GLAGM7QG9C0", adminEntryIds};
        //上传营业执照
        Object[] bizUploadItem = new Object[]{bizForm,viewPermItem, bizForm, "3GLAKU95D0LY", adminEntryIds};
        //申请发送短信
        Object[] bizSendsmsItem = new Object[]{bizForm,viewPermItem, bizForm, "3GLANI7747Q2", adminEntryIds};

        //场景
        String schemeForm = "portal_scheme";
        //导入
        Object[] importItem = new Object[]{schemeForm,viewPermItem, schemeForm, "3GLI6SM83QG6", adminEntryIds};
        //导出
        Object[] exportItem = new Object[]{schemeForm,viewPermItem, schemeForm, "3GLI5HNK2IVP", adminEntryIds};
        //保存
        Object[] saveItem = new Object[]{schemeForm,viewPermItem, schemeForm, "0=KX5+QVF5+R", adminEntryIds};

        //主题配置
        String themeForm = "bas_uitheme";
        //删除
        Object[] themeDeleteItem = new Object[]{themeForm,viewPermItem, themeForm, "4715e1f1000000ac", adminEntryIds};
        //添加
        Object[] themeNewItem = new Object[]{themeForm,viewPermItem, themeForm, "47156aff000000ac", adminEntryIds};
        //保存
        Object[] themeSaveItem = new Object[]{themeForm,viewPermItem, themeForm, "0=KX5+QVF5+R", adminEntryIds};
        //编辑
        Object[] themeModifyItem = new Object[]{themeForm,viewPermItem, themeForm, "4715a0df000000ac", adminEntryIds};

        //隐私声明模板
        String privacytplForm = "privacystatementtpl";
        //保存-常规页
        Object[] privacyTplSaveItem = new Object[]{privacytplForm,viewPermItem, privacytplForm, "0=KX5+QVF5+R", adminEntryIds};

        //隐私声明
        String privacyForm = "privacystatement";
        //保存-常规页
        Object[] privacySaveItem = new Object[]{privacyForm,viewPermItem, privacyForm, "0=KX5+QVF5+R", adminEntryIds};

        //消息通知管理
        String msgnoticeForm = "msg_notice";
        //复制
        Object[] msgnoticeCopyItem = new Object[]{msgnoticeForm,viewPermItem, msgnoticeForm, "4730fc9f000020ae", adminEntryIds};
        //保存-常规页
        Object[] msgnoticeSaveItem = new Object[]{msgnoticeForm,viewPermItem, msgnoticeForm, "0=KX5+QVF5+R", adminEntryIds};
        //删除
        Object[] msgnoticeDeleteItem = new Object[]{msgnoticeForm,viewPermItem, msgnoticeForm, "4715e1f1000000ac", adminEntryIds};

        //微信公众号
        String wxgzhForm = "cts_wxgzh";
        //保存-常规页
        Object[] wxgzhSaveItem = new Object[]{wxgzhForm,viewPermItem, wxgzhForm, "0=KX5+QVF5+R", adminEntryIds};

        //弱密码设置
        String weakpswForm = "perm_weakpsw";
        //保存-参数页
        Object[] weakpswSaveItem = new Object[]{weakpswForm,viewPermItem, weakpswForm, "0=KX5+QVF5+R", adminEntryIds};

        //印章类型
        String sealtypeForm = "bos_ec_sealtype";
        //保存-常规页
        Object[] sealtypeSaveItem = new Object[]{sealtypeForm,viewPermItem, sealtypeForm, "0=KX5+QVF5+R", adminEntryIds};

        //微信企业号
        String wxqyhForm = "cts_wxqyh";
        //保存-常规页
        Object[] wxqyhSaveItem = new Object[]{wxqyhForm,viewPermItem, wxqyhForm, "0=KX5+QVF5+R", adminEntryIds};

        //密码策略设置
        String pswstrategyForm = "perm_pswstrategy";
        //保存-账号密码策略参数
        Object[] pswstrategySaveItem = new Object[]{pswstrategyForm,viewPermItem, pswstrategyForm, "0=KX5+QVF5+R", adminEntryIds};
        //删除
        Object[] pswstrategyDeleteItem = new Object[]{pswstrategyForm,viewPermItem, pswstrategyForm, "4715e1f1000000ac", adminEntryIds};
        //添加
        Object[] pswstrategyNewItem = new Object[]{pswstrategyForm,viewPermItem, pswstrategyForm, "47156aff000000ac", adminEntryIds};
        //分配密码策略
        Object[] pswstrategyAssignItem = new Object[]{pswstrategyForm,viewPermItem, pswstrategyForm, "3AWKZ4KKP9TQ", adminEntryIds};

        //飞书
        String flybookForm = "cts_fly_book";
        //保存
        Object[] flybookSaveItem = new Object[]{flybookForm,viewPermItem, flybookForm, "0=KX5+QVF5+R", adminEntryIds};
        //删除
        Object[] flybookDeleteItem = new Object[]{flybookForm,viewPermItem, flybookForm, "4715e1f1000000ac", adminEntryIds};
        //添加
        Object[] flybookNewItem = new Object[]{flybookForm,viewPermItem, flybookForm, "47156aff000000ac", adminEntryIds};

        //钉钉
        String dingdingForm = "cts_dingding";
        //保存
        Object[] dingdingSaveItem = new Object[]{dingdingForm,viewPermItem, dingdingForm, "0=KX5+QVF5+R", adminEntryIds};

        //WeLink
        String welinkForm = "cts_welink";
        //保存
        Object[] welinkSaveItem = new Object[]{welinkForm,viewPermItem, welinkForm, "0=KX5+QVF5+R", adminEntryIds};
        //删除
        Object[] welinkDeleteItem = new Object[]{welinkForm,viewPermItem, welinkForm, "4715e1f1000000ac", adminEntryIds};
        //添加
        Object[] welinkNewItem = new Object[]{welinkForm,viewPermItem, welinkForm, "47156aff000000ac", adminEntryIds};

        // 古诗词
        String proverbsForm = "bos_proverbs";
        // Unlike the sections above, these three rows have no per-row label. Their item ids follow
        // the save, export and import order given for 古诗词 in the list at the end.
        Object[] proverbsSavePermItem = new Object[]{proverbsForm, viewPermItem, proverbsForm, "0=KX5+QVF5+R", adminEntryIds};
        Object[] proverbsExportPermItem = new Object[]{proverbsForm, viewPermItem, proverbsForm, "4730fc9f000004ae", adminEntryIds};
        Object[] proverbsImportPermItem = new Object[]{proverbsForm, viewPermItem, proverbsForm, "4730fc9f000003ae", adminEntryIds};

        // 操作日志设置
        String logForm = "bos_log_operation";
        String newLogForm = "bos_log_operation_web";
        // In the two log rows the first element is bos_log_operation and the third is
        // bos_log_operation_web. They are the only rows in this list whose first and third forms
        // differ.
        Object[] logSetPermItem = new Object[]{logForm, viewPermItem, newLogForm, "38F+SLTJ/DCR", adminEntryIds};
        // viewPermItem fills both the second and the fourth position here, so this row's item id
        // is the same as the shared id.
        Object[] logSearchPermItem = new Object[]{logForm, viewPermItem, newLogForm, viewPermItem, adminEntryIds};

        //应用收藏黑名单管理
        String appBlackForm = "alluserappblacklist";
        //保存
        Object[] appBlackSavePermItem = new Object[]{appBlackForm, viewPermItem, appBlackForm, "0=KX5+QVF5+R", adminEntryIds};
        //删除
        Object[] appBlackDeletePermItem = new Object[]{appBlackForm, viewPermItem, appBlackForm, "4715e1f1000000ac", adminEntryIds};
        //启用
        Object[] appBlackEnablePermItem = new Object[]{appBlackForm, viewPermItem, appBlackForm, "4730fc5d000000ac", adminEntryIds};
        //禁用
        Object[] appBlackDisablePermItem = new Object[]{appBlackForm, viewPermItem, appBlackForm, "47160c2b000000ac", adminEntryIds};

        // Every row declared above appears here exactly once. The grouping comments follow the
        // list order rather than the declaration order; for example, the log rows are declared
        // after 古诗词 but listed after 场景.
        List<Object[]> data = Arrays.asList(new Object[][]{
                //第三方开放授权-申请应用、参与注册、验证、上传营业执照、申请发送短信
                applyItem,registerItem,authItem,uploadItem,sendsmsItem,
                //营业许可证-重新注册、验证、上传营业执照、申请发送短信
                bizRegisterItem,bizAuthItem,bizUploadItem,bizSendsmsItem,
                //场景-导入、导出、保存
                importItem,exportItem,saveItem,
                //操作日志设置
                logSetPermItem, logSearchPermItem,
                //主题配置
                themeDeleteItem, themeNewItem, themeSaveItem, themeModifyItem,
                //隐私声明模板--保存（常规页）
                privacyTplSaveItem,
                //隐私声明--保存（常规页）
                privacySaveItem,
                //消息通知管理--复制、保存-常规页、删除
                msgnoticeCopyItem, msgnoticeSaveItem, msgnoticeDeleteItem,
                //微信公众号--保存-常规页
                wxgzhSaveItem,
                //弱密码设置--保存-参数页
                weakpswSaveItem,
                //印章类型--保存-常规页
                sealtypeSaveItem,
                //微信企业号-保存-常规页
                wxqyhSaveItem,
                //密码策略设置-保存-账号密码策略参数、删除、新增、分配密码策略
                pswstrategySaveItem, pswstrategyDeleteItem, pswstrategyNewItem,pswstrategyAssignItem,
                //飞书--保存、删除、新增
                flybookSaveItem,flybookDeleteItem,flybookNewItem,
                //钉钉--保存
                dingdingSaveItem,
                //WeLink--保存、删除、新增
                welinkSaveItem,welinkDeleteItem,welinkNewItem,
                //古诗词--保存、导出、导入
                proverbsSavePermItem, proverbsExportPermItem, proverbsImportPermItem,
                //应用收藏黑名单管理--保存、删除、启用、禁用
                appBlackSavePermItem, appBlackDeletePermItem, appBlackEnablePermItem, appBlackDisablePermItem
        });
        // The callee gets the fixed-size list, whose rows still share the one adminEntryIds array.
        return data;
    }
}
