/*
 * Scheduled task that adds the entry "3" to the comma-separated showcontent public parameter, then
 * writes a marker row so that later runs return at once. execute first looks for the marker in
 * T_BAS_DEFAULT_PARAMS under a Base64-encoded key. It then enables the entry when the tenant is a
 * new public-cloud tenant or when the task parameter test_plugin_do is "true". Both checks also
 * set the instance field value, which becomes the marker's stored value, so they must run before
 * saveDoneDataToDb. The marker is written even when neither condition holds, so later runs skip
 * either way. Any exception is logged and swallowed.
 */
package kd.bos.portal.job;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.session.service.DBUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 公有云用户满意度调查开关
 */
public class SatisfactionCheckJob extends AbstractTask {
    /**
     * The marker row is stored under the Base64 encoding of this text, not the plain text.
     */
    private static final String HAS_DONE_SATISFACTION = "hasDoneSatisfaction";
    private static Log logger = LogFactory.getLog(SatisfactionCheckJob.class);

    /**
     * Holds null, "pub", "pub_new" or "test", depending on which checks ran and passed. Because
     * the plugin check runs second, "test" replaces "pub_new" when both pass.
     */
    private String value;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // 如果修复过了 跳出
            if (hasDoExecute()) {
                return;
            }
            // 是否是公有云
            boolean pubTenant = getBooleanPubTenantType();
            // 或者是可以单独执行
            boolean pluginDo = getPluginTestCant(map);
            // 如果两种情况有一个满足到这里
            if (pubTenant || pluginDo) {
                // 开启调查
                Map<String, Object> params = ((IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class))
                        .loadPublicParameterFromCache("bos_publicparametertpl");
                // 获取当前已存在的调查显示范围
                String showcontent = (String) params.get("showcontent");
                // 非空时合并并加入 "3"，否则直接设为 ",3"
                if (StringUtils.isNotBlank(showcontent)) {
                    // TreeSet drops duplicates and sorts the entries as strings: "2,1,2" becomes
                    // "1,2,3,", and ",3" splits to "" and "3", giving ",3,". The output always
                    // ends with a comma.
                    String[] split = showcontent.split(",");
                    Set<String> contentSet = new TreeSet<>(Arrays.asList(split));
                    contentSet.add("3");

                    StringBuilder sb = new StringBuilder();
                    for (String s : contentSet) {
                        sb.append(s).append(",");
                    }

                    params.put("showcontent", sb.toString());
                } else {
                    // A blank value is replaced outright with the leading-comma form.
                    params.put("showcontent", ",3");
                }
                // Writes the whole loaded parameter map back, not just showcontent.
                SystemParamServiceHelper.savePublicParameter(params);
            }
            // 保存入库信息 防止二次修复
            saveDoneDataToDb();
        } catch (Exception e) {
            logger.error(e);
        }

    }

    private boolean getPluginTestCant(Map<String, Object> map) {
        // A missing key gives null, and parseBoolean turns that into false. A value that is not a
        // String throws here, and execute catches it.
        String pluginDo = (String) map.get("test_plugin_do");
        boolean aBoolean = Boolean.parseBoolean(pluginDo);
        if (aBoolean) {
            value = "test";
        }
        return aBoolean;
    }

    private boolean getBooleanPubTenantType() {
        // A public tenant that fails the initial-version check still leaves value as "pub" but
        // returns false, so nothing is enabled and the marker stores "pub".
        if (Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType())) {
            value = "pub";
            // 是否是新租户
            boolean initailVersion = InitailVersionServiceHelper.isInitailVersion(6);
            if (initailVersion) {
                value = "pub_new";
            }
            return initailVersion;
        }
        return false;
    }

    /**
     * A failed lookup is logged and treated as not yet done, so the job goes on to run.
     */
    private boolean hasDoExecute() {
        try {
            String hasDoneSatisfaction = getDoneDataFromDb(getEncodeKey());
            return StringUtils.isNotBlank(hasDoneSatisfaction);
        } catch (Exception e) {
            logger.error(e);
        }
        return false;
    }

    private String getEncodeKey() {
        return Base64.getEncoder().encodeToString(HAS_DONE_SATISFACTION.getBytes(StandardCharsets.UTF_8));
    }

    private static String getDoneDataFromDb(String key) {
        String sql = "select fid, fparam_key,fparam_value from T_BAS_DEFAULT_PARAMS where fparam_key = ?";
        // Every matching row is scanned and the last non-empty third column wins. With no match
        // the result is "", which hasDoExecute reads as not done.
        String query = (String) DBUtils.query(DBRoute.basedata, sql, new Object[]{key}, res -> {
            String hasDone = "";
            while (res.next()) {
                if (StringUtils.isNotEmpty(res.getString(3))) {
                    hasDone = res.getString(3);
                }
            }
            return hasDone;
        });
        return query;
    }

    private boolean saveDoneDataToDb() {
        String sql = "insert into T_BAS_DEFAULT_PARAMS (fid, fparam_key,fparam_value,fparam_type) values(?,?,?,?)";
        // BASEDATA信息
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        // A blank value is stored as "1". The caller ignores the boolean result.
        return DBUtils.execute(account, DBRoute.basedata, sql
                , new Object[]{ID.genLongId(), getEncodeKey(), StringUtils.isBlank(value) ? "1" : value, "1"});
    }


}
