/*
 * Background task that exports the rows selected in the parent page's list and reports its
 * progress. execute copies the job parameters, finds the parent view through the parentpageid
 * parameter, reads the primary keys selected in its billlistap list and passes them to
 * PortalSchemeExportUtils.exportScheme. It then appends the app and form ids to the returned URL
 * and reports the URL before completing. Any exception on the way, including a blank parentpageid,
 * is logged, reported as a failure, and the progress is still completed.
 */
package kd.bos.portal.pluginnew;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.export.ExportProgressImpl;
import kd.bos.portal.util.PortalSchemeExportUtils;
import kd.bos.schedule.executor.AbstractTask;

import org.apache.commons.lang3.StringUtils;

public class PortalSchemeExportTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(PortalSchemeExportTask.class);

    private IFormView parentView;
    private Map<String, Object> params = new HashMap<>();

    // 父页面pageid
    private final static String CUSTPARAM_PARENTPAGEID = "parentpageid";
    private ExportProgress exportProgress;

    /**
     * Resolves the parent view once through the current session and caches it; throws when
     * parentpageid is blank, so params must be filled before the first call.
     */
    private IFormView getParentView() {
        if (parentView == null) {
            String parentPageId = (String)this.params.get(CUSTPARAM_PARENTPAGEID);
            if (StringUtils.isBlank(parentPageId)) {
                throw new KDException(new ErrorCode("fail", "parentPageId is empty"), new Object[0]);
            }
            parentView = SessionManager.getCurrent().getView(parentPageId);
        }
        return parentView;
    }

    private ExportProgress getExportProgress() {
        // Created lazily for this task id so every report in execute goes to the same progress
        // record.
        if (exportProgress == null) {
            // taskId在AbstractTask中
            exportProgress = new ExportProgressImpl(this.taskId);
        }
        return exportProgress;
    }

    @Override
    public void execute(RequestContext rc, Map<String, Object> map) throws KDBizException {
        try {
            logger.info("kd.bos.portal.pluginnew.PortalSchemeExportTask export start ---------");
            if (map != null) {
                params.putAll(map);
            }
            BillList billList = this.getParentView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] pkKeyValues = selectedRows.getPrimaryKeyValues();

            this.getExportProgress().feedbackProgress(selectedRows.size(), 0);
            // Keys are cast to Long; a key of any other type throws here and ends in the failure
            // branch.
            Long[] pkKeys = Arrays.stream(pkKeyValues).map(obj -> (Long)obj).toArray(Long[]::new);
            String downloadUrl = PortalSchemeExportUtils.exportScheme(pkKeys, this.getExportProgress());
            downloadUrl = appendAppIdAndFormId(downloadUrl);
            this.getExportProgress().feedbackFileUrl(downloadUrl);

            this.getExportProgress().complete();

        } catch (Exception e) {
            logger.info("execute error", e);
            this.getExportProgress().fail(e.getMessage());
            this.getExportProgress().complete();
        }
    }

    /**
     * Chooses ? or & by whether the URL already has a query: x/file becomes x/file?appId=A&fId=F,
     * and x?k=1 becomes x?k=1&appId=A&fId=F. A blank URL, or any error such as a parent not opened
     * as a list, returns the URL unchanged.
     */
    private String appendAppIdAndFormId(String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String splitStr = "&";
        if (!url.contains("?")) {
            splitStr = "?";
        }
        try {

            FormShowParameter fsp = this.getParentView().getFormShowParameter();
            String appId = fsp.getAppId();
            String fId = ((ListShowParameter)fsp).getBillFormId();
            return url + splitStr + String.format("appId=%s&fId=%s", appId, fId);
        } catch (Exception e) {
            logger.info("appendAppIdAndFormId error", e);
            return url;
        }
    }

}
