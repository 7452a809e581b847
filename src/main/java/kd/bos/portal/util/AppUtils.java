/*
 * Deletes a file, or a directory tree bottom-up, and writes one operation-log entry for the
 * current request. deleteKd recurses through subdirectories so every directory is empty before its
 * own delete call. addLog fills an AppLogInfo from the request context and from the cached
 * dev-portal app record, then hands it to the log service, logging and swallowing any failure.
 */
package kd.bos.portal.util;

import java.io.File;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.DisCardUtil;
import kd.sdk.annotation.SdkInternal;

/**
 * 工具类，提供应用工程相关方法
 */
public class AppUtils {
    public static final Log logger = LogFactory.getLog(AppUtils.class);
    public static final String IS_DELETE = "is delete";

    /*
    删除文件夹以及文件夹下文件
     */
    public static void deleteKd(File file) {
        // A path that is not a directory is deleted at once; for a directory the entries go first,
        // because a directory can only be removed once it is empty.
        if (!file.isDirectory()) {
            deleteFile(file);
        } else {
            if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                for (int i = 0; i < fileList.length; i++) {
                    File delfile = fileList[i];
                    if (!delfile.isDirectory()) {
                        deleteFile(delfile);
                    } else if (delfile.isDirectory()) {
                        // Recursion is depth-first, so each nested directory is emptied before the
                        // loop moves on to its siblings.
                        deleteKd(fileList[i]);
                    }
                }
                // The directory itself is deleted only after the loop has processed every entry.
                deleteFile(file);
            }
        }
    }

    /*
    删除文件
     */
    private static void deleteFile(File file) {
        // File.delete signals failure by returning false, not by throwing, so deleteKd goes on
        // with the remaining entries either way.
        boolean delete = file.delete();
        if (delete) {
            DisCardUtil.discard();
        }
    }

    @SdkInternal
    @Deprecated
    public static void addLog(String id, String opName, String opDescription) {
        try {
            //写入日志
            AppLogInfo info = new AppLogInfo();
            info.setUserID(RequestContext.get().getCurrUserId());
            //从应用开发门户中获取应用ID
            DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", new QFilter[]{
                    new QFilter("number", "=", "devportal")
            });
            // If no record numbered "devportal" exists, the entry is still written, just without
            // an app ID.
            if (bizApp != null) {
                info.setBizAppID(bizApp.getString("id"));
            }
            info.setBizObjID(id);
            info.setOrgID(RequestContext.get().getOrgId());
            info.setOpTime(TimeServiceHelper.now());
            info.setClientType(RequestContext.get().getClient());
            info.setClientIP(RequestContext.get().getLoginIP());
            info.setOpName(opName);
            info.setOpDescription(opDescription);
            LogServiceHelper.addLog(info);//实际调日志接口
        } catch (Exception e) {
            // Any exception, including one from building the entry or from the log service, is
            // logged at info level and not rethrown, so callers never see a logging failure.
            logger.info(e.getMessage(), e);
        }
    }
}
