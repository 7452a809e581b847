/*
 * Runs a second permission upgrade step with the same flow as PortalPermItemUpgradeService but
 * only one call. afterExecuteSqlWithResult passes the 37 rows from buildData to
 * PermissionServiceHelper.appendPermItemAuthUpgrade and turns the returned result into an
 * UpgradeResult. Separately, upgradePreProcess reads one resource file through getDataFromResFile
 * and sends its text to PermissionService.upgradePreProcess as a one-element file list. The two
 * entry points share only the static adminEntryIds array and neither calls the other, so nothing
 * here fixes the order in which they run.
 */
package kd.bos.upgradeservice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PortalPermItemUpgradeServiceOne implements IUpgradeService {

    /**
     * A one-element array that every row from buildData refers to as its last element.
     */
    private static Long[] adminEntryIds = new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID};

    /**
     * 权限数据升级前置处理:
     * 读取资源文件中的权限数据, 并传给权限服务处理
     */
    public void upgradePreProcess(){
        try {
            // The service is looked up on each call. A lookup failure goes to the catch block
            // below like any other exception.
            PermissionService permissionService = (PermissionService)ServiceFactory.getService(PermissionService.class);
            List<PermUpgradePreProcessFile> fileList = new ArrayList<>();
            // The same resource name is used both to read the content and as the file name sent to
            // the service, so the two must change together.
            String content = getDataFromResFile("permupgrade_20240717.perm");
            PermUpgradePreProcessFile upgradeFile = new PermUpgradePreProcessFile();
            upgradeFile.setFileName("permupgrade_20240717.perm");
            upgradeFile.setContent(content);
            fileList.add(upgradeFile);
            permissionService.upgradePreProcess(fileList);
        } catch (Exception e) {
            // Checked and unchecked exceptions alike leave as a RuntimeException that wraps the
            // cause, so callers need no throws clause.
            throw new RuntimeException(e);
        }

    }

    /**
     * 取资源文件的内容
     * @param resFile 文件名
     * @return 文件内容字符串
     */
    private String getDataFromResFile(String resFile) {
        // 从资源文件逐行读取, 读取失败时抛出异常
        StringBuilder returnStr = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            // A missing resource makes requireNonNull throw, and the catch below passes it up as
            // an error. The stream is decoded
            // with the platform default charset.
            bufferedReader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(this.getClass().getClassLoader().getResourceAsStream(resFile))));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined with no separator, so the line breaks are lost: the lines "a"
                // and "b" give "ab". The file content must not depend on line breaks.
                returnStr.append(line);
            }
            bufferedReader.close();
        } catch (Exception e) {
            // A read failure part way through is passed up as an error.
            throw new RuntimeException(e);
        }
        // A resource with no lines gives a zero-length result, not null.
        return returnStr.toString();
    }
    /**
     * Unlike PortalPermItemUpgradeService, this calls only appendPermItemAuthUpgrade. The error
     * message carries only its processInfo text, not the result's toString.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            StringBuilder processInfo = new StringBuilder();
            PermResult permResult = PermissionServiceHelper.appendPermItemAuthUpgrade(buildData(), processInfo);
            if (permResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(String.format("appendPermItemAuthUpgrade info:%s", processInfo.toString()));
            }
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);
            // This uses the same error code and text as PortalPermItemUpgradeService, so the
            // thrown message alone does not show which of the two steps failed.
            throw new KDException(e, new ErrorCode("fail", "PortalPermItemUpgradeService error"));
        }
    }

    /**
     * Builds 37 rows in the form {form, second id, form, item id, adminEntryIds}, with
     * savePermItem naming the id shared by the save rows. The first nine rows use one form in both
     * form positions. The 28 rows for the four chat configurations put a cts_ form first and a
     * bos_ form third.
     */
    private List<Object[]> buildData() {
        String savePermItem = "0=KX5+QVF5+R";

        String imForm = "bas_immapping";
        //保存
        Object[] imSaveItem = new Object[]{imForm, "47150e89000000ac", imForm, savePermItem, adminEntryIds};

        String themeForm = "bas_uitheme";
        //启用
        Object[] themeEnableItem = new Object[]{themeForm, "47150e89000000ac", themeForm, "4730fc5d000000ac", adminEntryIds};
        //停用
        Object[] themeDisableItem = new Object[]{themeForm, "47150e89000000ac", themeForm, "47160c2b000000ac", adminEntryIds};

        // bos_log_operation_web is the form that the other class used as the third element of its
        // log rows. Here it fills both form positions.
        String logopForm = "bos_log_operation_web";
        //日志设置
        String logsetPermItem = "3GLK44OTB2EU";
        //日志设置
        Object[] logsetItem = new Object[]{logopForm, "47150e89000000ac", logopForm, logsetPermItem, adminEntryIds};

        //营业许可证：保存
        String bizForm = "companyauth";
        Object[] bizSaveItem = new Object[]{bizForm, "47150e89000000ac", bizForm, savePermItem, adminEntryIds};

        //三方开放授权：保存
        String contractForm = "contractsubject";
        Object[] contractsaveItem = new Object[]{contractForm, "47150e89000000ac", contractForm, savePermItem, adminEntryIds};

        //多组织路由策略配置：保存
        String thirdscheForm = "third_app_route_schemes";
        Object[] thirdscheSaveItem = new Object[]{thirdscheForm, "47150e89000000ac", thirdscheForm, savePermItem, adminEntryIds};

        //隐私声明：导入模板、隐私声明检测
        String privacystatementForm = "privacystatement";
        // These two ids are used only by the two privacystatement rows below.
        String importtplPermItem = "498DO=I04/OS";
        String checkPermItem = "498DTJLOHETS";
        Object[] psImportItem = new Object[]{privacystatementForm, "47150e89000000ac", privacystatementForm, importtplPermItem, adminEntryIds};
        Object[] psCheckItem = new Object[]{privacystatementForm, "47150e89000000ac", privacystatementForm, checkPermItem, adminEntryIds};

        //微信企业号配置：查看、修改、新增、删除、保存、禁用、启用
        String wxqyFormNew = "bos_wxqy_config";
        String wxqyFormOld = "cts_wxqyh";
        // For view, edit, new, delete and save, the second and fourth ids match. The disable and
        // enable rows keep "47150e89000000ac" as the second id and carry a different fourth id.
        Object[] wxqyViewItem = new Object[]{wxqyFormOld, "47150e89000000ac", wxqyFormNew, "47150e89000000ac", adminEntryIds};
        Object[] wxqyEditItem = new Object[]{wxqyFormOld, "4715a0df000000ac", wxqyFormNew, "4715a0df000000ac", adminEntryIds};
        Object[] wxqyNewItem = new Object[]{wxqyFormOld, "47156aff000000ac", wxqyFormNew, "47156aff000000ac", adminEntryIds};
        Object[] wxqyDeleteItem = new Object[]{wxqyFormOld, "4715e1f1000000ac", wxqyFormNew, "4715e1f1000000ac", adminEntryIds};
        Object[] wxqySaveItem = new Object[]{wxqyFormOld, savePermItem, wxqyFormNew, savePermItem, adminEntryIds};
        Object[] wxqyDisableItem = new Object[]{wxqyFormOld, "47150e89000000ac", wxqyFormNew, "47160c2b000000ac", adminEntryIds};
        Object[] wxqyEnableItem = new Object[]{wxqyFormOld, "47150e89000000ac", wxqyFormNew, "4730fc5d000000ac", adminEntryIds};

        //钉钉配置：查看、修改、新增、删除、保存、禁用、启用
        String ddFormNew = "bos_dingding_config";
        String ddFormOld = "cts_dingding";
        // This uses the same seven-row pattern as the wxqy rows, mapping cts_dingding to
        // bos_dingding_config.
        Object[] ddViewItem = new Object[]{ddFormOld, "47150e89000000ac", ddFormNew, "47150e89000000ac", adminEntryIds};
        Object[] ddEditItem = new Object[]{ddFormOld, "4715a0df000000ac", ddFormNew, "4715a0df000000ac", adminEntryIds};
        Object[] ddNewItem = new Object[]{ddFormOld, "47156aff000000ac", ddFormNew, "47156aff000000ac", adminEntryIds};
        Object[] ddDeleteItem = new Object[]{ddFormOld, "4715e1f1000000ac", ddFormNew, "4715e1f1000000ac", adminEntryIds};
        Object[] ddSaveItem = new Object[]{ddFormOld, savePermItem, ddFormNew, savePermItem, adminEntryIds};
        Object[] ddDisableItem = new Object[]{ddFormOld, "47150e89000000ac", ddFormNew, "47160c2b000000ac", adminEntryIds};
        Object[] ddEnableItem = new Object[]{ddFormOld, "47150e89000000ac", ddFormNew, "4730fc5d000000ac", adminEntryIds};

        //飞书配置：查看、修改、新增、删除、保存、禁用、启用
        String fbFormNew = "bos_fly_book_config";
        String fbFormOld = "cts_fly_book";
        // This uses the same seven-row pattern, mapping cts_fly_book to bos_fly_book_config.
        Object[] fbViewItem = new Object[]{fbFormOld, "47150e89000000ac", fbFormNew, "47150e89000000ac", adminEntryIds};
        Object[] fbEditItem = new Object[]{fbFormOld, "4715a0df000000ac", fbFormNew, "4715a0df000000ac", adminEntryIds};
        Object[] fbNewItem = new Object[]{fbFormOld, "47156aff000000ac", fbFormNew, "47156aff000000ac", adminEntryIds};
        Object[] fbDeleteItem = new Object[]{fbFormOld, "4715e1f1000000ac", fbFormNew, "4715e1f1000000ac", adminEntryIds};
        Object[] fbSaveItem = new Object[]{fbFormOld, savePermItem, fbFormNew, savePermItem, adminEntryIds};
        Object[] fbDisableItem = new Object[]{fbFormOld, "47150e89000000ac", fbFormNew, "47160c2b000000ac", adminEntryIds};
        Object[] fbEnableItem = new Object[]{fbFormOld, "47150e89000000ac", fbFormNew, "4730fc5d000000ac", adminEntryIds};

        // 华为welink配置：查看、修改、新增、删除、保存、禁用、启用
        String weLinkFormNew = "bos_welink_config";
        String weLinkFormOld = "cts_welink";
        // This uses the same seven-row pattern, mapping cts_welink to bos_welink_config.
        Object[] weLinkViewItem = new Object[]{weLinkFormOld, "47150e89000000ac", weLinkFormNew, "47150e89000000ac", adminEntryIds};
        Object[] weLinkEditItem = new Object[]{weLinkFormOld, "4715a0df000000ac", weLinkFormNew, "4715a0df000000ac", adminEntryIds};
        Object[] weLinkNewItem = new Object[]{weLinkFormOld, "47156aff000000ac", weLinkFormNew, "47156aff000000ac", adminEntryIds};
        Object[] weLinkDeleteItem = new Object[]{weLinkFormOld, "4715e1f1000000ac", weLinkFormNew, "4715e1f1000000ac", adminEntryIds};
        Object[] weLinkSaveItem = new Object[]{weLinkFormOld, savePermItem, weLinkFormNew, savePermItem, adminEntryIds};
        Object[] weLinkDisableItem = new Object[]{weLinkFormOld, "47150e89000000ac", weLinkFormNew, "47160c2b000000ac", adminEntryIds};
        Object[] weLinkEnableItem = new Object[]{weLinkFormOld, "47150e89000000ac", weLinkFormNew, "4730fc5d000000ac", adminEntryIds};

        // Each of the 37 declared rows appears exactly once. The list order matches the
        // declaration order except that thirdscheSaveItem comes before contractsaveItem.
        List<Object[]> data = Arrays.asList(new Object[][]{
                // bas_immapping：保存
                imSaveItem,
                //主题启用、停用
                themeEnableItem, themeDisableItem,
                //日志设置
                logsetItem,
                //营业许可证：保存
                bizSaveItem,
                //多组织路由策略配置：保存
                thirdscheSaveItem,
                //三方开放授权：保存
                contractsaveItem,
                //隐私声明：导入模板、隐私声明检测
                psImportItem, psCheckItem,
                //微信企业号配置：查看、修改、新增、删除、保存、禁用、启用
                wxqyViewItem, wxqyEditItem, wxqyNewItem, wxqyDeleteItem, wxqySaveItem, wxqyDisableItem, wxqyEnableItem,
                //钉钉配置：查看、修改、新增、删除、保存、禁用、启用
                ddViewItem, ddEditItem, ddNewItem, ddDeleteItem, ddSaveItem, ddDisableItem, ddEnableItem,
                //飞书配置：查看、修改、新增、删除、保存、禁用、启用
                fbViewItem, fbEditItem, fbNewItem, fbDeleteItem, fbSaveItem, fbDisableItem, fbEnableItem,
                // 华为welink配置:查看、修改、新增、删除、保存、禁用、启用
                weLinkViewItem, weLinkEditItem, weLinkNewItem, weLinkDeleteItem, weLinkSaveItem, weLinkDisableItem, weLinkEnableItem
        });
        // The fixed-size list from Arrays.asList is returned as is, so the callee cannot add or
        // remove rows through it.
        return data;
    }

}
