/*
 * Runs a scheduled background job behind a progress-bar form and keeps the bar, the count labels
 * and the form's close behaviour in step with that job. On the first progress poll it builds and
 * dispatches a realtime job, then keeps the task id and the serialized JobFormInfo in the page
 * cache. Each later poll queries the task and updates the bar and the total and complete labels.
 * Closing the form or pressing a button opens a confirmation, and confirmCallBack routes the
 * answer either to a background monitor thread or to a termination that marks the app cache and
 * deletes the task. Subclasses supply the label text, job name, task class, extra job parameters
 * and the completion handling.
 */
package kd.bos.portal.pluginnew.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.StringUtils;

/******************************************************************
 *
 * @Description: 进度条控件实现
 *
 *******************************************************************/
public abstract class PortalSchemeProgressAbstract extends AbstractFormPlugin implements ProgresssListener {

    private static Log log = LogFactory.getLog(PortalSchemeProgressAbstract.class);
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String EXPORTAPP = "imp-exp";
    /**
     * Also read as a custom form parameter in getTaskId, so a form opened with a task id follows
     * that task instead of dispatching a new one.
     */
    private static final String CACHEKEY_TASKID = "export_taskid";
    private static final String CACHEKEY_JOBFORMINFO = "export_jobforminfo";
    private static final String BACKGROUND_ACTIONID = "background_actionid";
    /**
     * The start and finished flags are kept in the page cache as the strings "true" or "false"; a
     * blank value reads as false.
     */
    private static final String CACHEKEY_ISSTART = "isstart";
    private static final String CACHEKEY_ISFINISHED = "isfinished";


    private static final String CUSTPARAM_CONTEXT = "requestcontext";

    private static final String CUSTPARAM_ENTITYNAME = "entityname";

    private static final String CUSTPARAM_ENTITYNUMBER = "entitynumber";

    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String KEY_BILLNAME = "listname";

    private static final String KEY_TOTAL = "total";

    private static final String KEY_COMPLETE = "complete";

    private static final String KEY_INITTIPS = "inittips";

    private static final String KEY_PROGRESSDATAS = "progressdatas";

    /**
     * Callback ids for the three confirmations; confirmCallBack switches on these values to pick
     * the handler.
     */
    private static final String CONFIRMED_TOBACKGROUND_OR_SUSPEND = "CLOSE_CONFIRMED_TOBACKGROUND_OR_SUSPEND";
    private static final String CONFIRMED_SUSPEND = "CLOSE_CONFIRMED_SUSPEND";
    private static final String CONFIRMED_TOBACKGROUND = "CLOSE_CONFIRMED_TOBACKGROUND";
    /**
     * Set only by closeForm, so that beforeClosed lets the close through; it is an instance field,
     * not page cache state.
     */
    private boolean canClose = false;

    protected abstract String getProgressLabelName();

    protected abstract String getJobName();

    /**
     * Class name the scheduler runs for the job; buildJobFormInfo passes it to
     * JobInfo.setTaskClassname.
     */
    protected abstract String getTaskClassMame();

    /**
     * Merged into the job params after the fixed keys, so an entry here replaces requestcontext,
     * parentpageid, achieveKey or routeKey if it uses the same key.
     */
    protected abstract Map<String, Object> getCustomData();

    /**
     * Called by complete only on the second poll after the task has ended, with the task data
     * parsed as a map (an empty map when the data is blank).
     */
    protected abstract void afterComplete(IFormView view, Map<String, Object> taskData);

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the progress listener so the bar's polling reaches onProgress,
        // and listens for clicks on btncancel and tobackgroud.
        ProgressBar progressbar =this.getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
        addClickListeners("btncancel","tobackgroud");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initLabelText();
        startBar();
        // 有可能已经开始导出了
        String taskId = getTaskId();
        // When a task id already exists, from the custom parameters or the page cache, the bar is
        // restored at once. Progress is capped at 99, so a task reporting 100 shows 99 until
        // complete sets 100.
        if (StringUtils.isNotBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            if (progress >= 100) {
                progress = 99;
            }
            ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
            bar.setPercent(progress);
            showExportDetails(taskInfo);
        }
    }

    /**
     * 设置label文本
     */
    private void initLabelText() {
        Label title = this.getControl(KEY_BILLNAME);
        title.setText(getProgressLabelName());
    }

    private String getEntityNumber(){
        return (String) this.getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNUMBER);
    }

    protected String getEntityName(){
        return (String) this.getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNAME);
    }

    /**
     * 进度条开始显示等待动画
     */
    private void startBar() {
        ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    private String getTaskId() {
        // A custom parameter wins over the page cache. putTaskId writes only the cache, so a form
        // opened with a task id keeps following that id.
        if (getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)){
            return (String) getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
        }
        return getPageCache().get(CACHEKEY_TASKID);
    }

    /**
     * 放入taskId
     * @param taskId taskId
     */
    private void putTaskId(String taskId) {
        getPageCache().put(CACHEKEY_TASKID, taskId);
    }

    /**
     * 在UI上显示总条数、完成条数
     */
    private void showExportDetails(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        // Blank task data leaves the labels unchanged; otherwise the data is read as a JSON object
        // with optional total and complete entries.
        if (StringUtils.isBlank(strData)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>)SerializationUtils.fromJsonString(strData, Map.class);
        // A missing entry is shown as the localized "unknown" text, not as zero.
        String totalCount = data.containsKey("total") ? String.valueOf(data.get("total"))
                : ResManager.loadKDString("未知", "PortalSchemeProgressAbstract_0", BOS_PORTAL_PLUGIN);
        String completeCount = data.containsKey("complete") ? String.valueOf(data.get("complete"))
                : ResManager.loadKDString("未知", "PortalSchemeProgressAbstract_0", BOS_PORTAL_PLUGIN);
        Label totalLabel = this.getControl(KEY_TOTAL);
        totalLabel.setText(totalCount);
        Label completeLabel = this.getControl(KEY_COMPLETE);
        completeLabel.setText(completeCount);
        // Once a total is present, the init tips are hidden and the progressdatas control's
        // metadata is updated with gr set to 1.
        if (data.containsKey(KEY_TOTAL)) {
            getView().setVisible(Boolean.FALSE, KEY_INITTIPS);
            Map<String, Object> notHidden = new HashMap<>();
            notHidden.put("gr", 1);
            getView().updateControlMetadata(KEY_PROGRESSDATAS, notHidden);
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        String taskId = getTaskId();
        // The start flag is read before it is set to true, so dispatch is tried only on the first
        // poll without a task id. If that dispatch is refused for missing parameters, later polls
        // stop at the blank-id check and never retry.
        boolean start = isStart();
        setStart(true);
        if (!start && StringUtils.isBlank(taskId)) {
            // 尝试派发
            dispatchTask();
            return;
        }
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        log.info("PortalSchemeProgressAbstract#onProgress taskInfo : " + SerializationUtils.toJsonString(taskInfo));
        // isTaskEnd is true for failed tasks as well as successful ones; complete tells the two
        // apart.
        if (taskInfo.isTaskEnd()) {
            complete(taskInfo, e);
        } else {
            int progress = taskInfo.getProgress();
            if (progress >= 100) {
                progress = 99;
            }
            e.setProgress(progress);
            showExportDetails(taskInfo);
        }
    }

    private boolean isStart() {
        String start = getPageCache().get(CACHEKEY_ISSTART);
        if (StringUtils.isBlank(start)) {
            return false;
        }
        return Boolean.parseBoolean(start);
    }

    private void setStart(boolean start) {
        getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    /**
     * 派发导出任务
     */
    private void dispatchTask() {
        JobFormInfo jobFormInfo = buildJobFormInfo();
        // A null result means the parameter check failed and has already shown an error, so no job
        // is dispatched and no task id is stored.
        if (jobFormInfo == null) {
            return;
        }

        // 派发后台任务
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // 设置taskid
        putTaskId(taskId);
        putJobFormInfo(jobFormInfo);
    }

    private JobFormInfo buildJobFormInfo() {

        // Validation comes first, so a form without entity number or name never creates a JobInfo.
        if (!checkCustParams()){
            return null;
        }

        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(getJobName());// 任务名称 导出任务
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());


        // Routing: for app id "x", the job goes to "x.export" when ServiceLookup resolves that
        // name to itself, otherwise to the imp-exp app if it is deployed, otherwise it stays on
        // "x". A blank app id is passed on unchanged.
        String routeAppId = getFormShowParameter().getServiceAppId();
        if (StringUtils.isNotBlank(routeAppId)){
            String subRouteAppId = routeAppId + ".export";
            if (subRouteAppId.equals(ServiceLookup.getServiceAppId(subRouteAppId))){
                routeAppId = subRouteAppId;
            } else if (ServiceLookup.hasDeployedAppId(EXPORTAPP)) {
                routeAppId = EXPORTAPP;
            }
        }
        jobInfo.setAppId(routeAppId);
        jobInfo.setTaskClassname(getTaskClassMame());

        // 添加扩展字段
        Map<String, Object> params = new HashMap<>();
        // The current request context travels in the job params under requestcontext, together
        // with the parent page id and the achieveKey and routeKey custom parameters.
        params.put(CUSTPARAM_CONTEXT, RequestContext.get());
        params.put("parentpageid", getFormShowParameter().getParentPageId());
        params.put("achieveKey", getFormShowParameter().getCustomParam("achieveKey"));
        params.put("routeKey", getFormShowParameter().getCustomParam("routeKey"));
        params.putAll(getCustomData());
        jobInfo.setParams(params);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(getFormShowParameter().getRootPageId());
        // Every custom parameter of this form is copied into the JobFormInfo params as well,
        // alongside the parent and root page ids.
        jobFormInfo.getParams().putAll(getFormShowParameter().getCustomParams());
        // The caller's close callback is reused when present; otherwise a default
        // PortalSchemeCallBack callback with the background action id is attached.
        if (getFormShowParameter().getCloseCallBack() != null){
            jobFormInfo.setCloseCallBack(getFormShowParameter().getCloseCallBack());
        }else {
            CloseCallBack closeCallBack = new CloseCallBack("kd.bos.portal.pluginnew.PortalSchemeCallBack", BACKGROUND_ACTIONID);
            jobFormInfo.setCloseCallBack(closeCallBack);
        }
        jobFormInfo.setClickClassName("kd.bos.portal.pluginnew.PortalSchemeTaskClick");
        jobFormInfo.setTimeout(600);

        return jobFormInfo;
    }

    private boolean checkCustParams(){
        // Blank entity number or entity name: an error notification is shown and false is
        // returned, which stops the dispatch.
        if (StringUtils.isBlank(getEntityNumber())||StringUtils.isBlank(getEntityName())) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("请传入参数：%s。", "PortalSchemeProgressAbstract_1", BOS_PORTAL_PLUGIN), CUSTPARAM_ENTITYNUMBER));
            return  false;
        }
        return true;
    }

    private void putJobFormInfo(JobFormInfo jobFormInfo) {
        // Null removes the cached copy; otherwise the info is stored as JSON and read back by
        // getJobFormInfo.
        if (jobFormInfo == null) {
            getPageCache().remove(CACHEKEY_JOBFORMINFO);
        } else {
            String str = SerializationUtils.toJsonString(jobFormInfo);
            getPageCache().put(CACHEKEY_JOBFORMINFO, str);
        }
    }

    private FormShowParameter getFormShowParameter() {
        return getView().getFormShowParameter();
    }

    /**
     * 完成
     *
     */
    private void complete(TaskInfo taskInfo, ProgressEvent e) {
        // The finished flag is read before being set, so the first end poll only shows 99 and the
        // second one completes. Example: poll one reads false and shows 99; poll two reads true
        // and calls afterComplete.
        boolean isFinished = isFinished();
        setFinished(true);
        Map<String, Object> taskData = getTaskCustData(taskInfo);
        // 任务执行失败
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            getView().showMessage(ResManager.loadKDString("导出失败。", "PortalSchemeProgressAbstract_2", BOS_PORTAL_PLUGIN));
            getView().close();
            stopBar();
            return;
        }
        // The task may report failure through its data: a true fail entry together with a
        // non-blank failmessage is shown on the parent view, and the form closes.
        if (taskData.containsKey("fail")){
            boolean fail =  (boolean) taskData.get("fail");
            String failmessage =  (String) taskData.get("failmessage");
            if(fail && StringUtils.isNotBlank(failmessage)){
                IFormView listView = getView().getParentView();
                listView.showErrorNotification(failmessage);
                getView().sendFormAction(listView);
                stopBar();
                getView().close();
                return;
            }
        }
        // 未执行完成
        if (!isFinished) {
            e.setProgress(99);
            showExportDetails(taskInfo);
            return;
        }
        //回调抽象方法
        this.afterComplete(getView(), taskData);
       //判断回调执行之后是被中断了还是成功了
        try {
            // Termination is detected either by the app cache entry that suspendExport writes or
            // by the page-cache suspending flag. In either case the loading mask is hidden and a
            // tip is shown.
            if (getCurrentAppCache().get(getCurrentAppCacheKey(), String.class) != null ||
                    isSuspending()) {
                getView().hideLoading();
                setSuspending(false);
                String msg = ResManager.loadKDString("任务已被终止。", "PortalSchemeProgressAbstract_3",
                        BOS_PORTAL_PLUGIN);
                getView().showTipNotification(msg);
            }
        } finally {
                // Both cache entries are cleared whether or not the check above throws, so a stale
                // termination mark cannot carry over to a later run under the same key.
                getCurrentAppCache().remove(getCurrentAppCacheKey());
                getPageCache().remove(getCurrentAppCacheKey());
        }
        // 完成
        e.setProgress(100);
        stopBar();
        closeForm();
        getCurrentAppCache().remove(getCurrentAppCacheKey());
    }

    private boolean isFinished() {
        String finished = getPageCache().get(CACHEKEY_ISFINISHED);
        if (StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    private void setFinished(boolean finished) {
        getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
    }

    private Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return new HashMap<>();
        }
        return (Map<String, Object>)SerializationUtils.fromJsonString(strData, Map.class);
    }

    /**
     * 停止进度条动画
     */
    private void stopBar() {
        ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    private boolean isSuspending() {
        // The page-cache suspending flag uses the same key string as the app cache termination
        // entry.
        String suspending = getPageCache().get(getCurrentAppCacheKey());
        if (StringUtils.isBlank(suspending)) {
            return false;
        }
        return Boolean.parseBoolean(suspending);
    }

    private void setSuspending(boolean suspending) {
        getPageCache().put(getCurrentAppCacheKey(), String.valueOf(suspending));
    }

    private String getCurrentAppCacheKey() {
        // Builds a key such as "EXPT_SUSPEND_bd_a_123" for entity bd_a and task 123. With no task
        // id yet, it is "EXPT_SUSPEND_bd_a".
        String taskId = StringUtils.isNotBlank(getTaskId()) ? "_" + getTaskId() : "";
        return "EXPT_SUSPEND_" + getEntityNumber() + taskId;
    }

    private IAppCache getCurrentAppCache() {
        // The app cache is chosen by the app id of the entity's metadata, so the entity number
        // must resolve to a data entity type.
        return AppCache.get(EntityMetadataCache.getDataEntityType(getEntityNumber()).getAppId());
    }

    /**
     * 关闭表单
     */
    private void closeForm() {
        // canClose is set before close is called, so beforeClosed lets this close proceed without
        // prompting. The task's progress page id is cleared first.
        this.canClose = true;
        TaskClientProxy.setProgressPageId(getTaskId(), "");
        this.getView().close();
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if ("btncancel".equals(controlKey)) {
            getView().showConfirm(ResManager.loadKDString("确认要终止任务吗？", "PortalSchemeProgressAbstract_4", BOS_PORTAL_PLUGIN),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMED_SUSPEND, this));
        }  else if ("tobackgroud".equals(controlKey)) {
            getView().showConfirm(ResManager.loadKDString("确认要将任务转为后台执行吗？", "PortalSchemeProgressAbstract_5", BOS_PORTAL_PLUGIN),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMED_TOBACKGROUND, this));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Before the job has started, or while it is suspending, the close request is cancelled
        // outright.
        if (!isStart() || isSuspending()) {// 未开始导出或已经被挂起了，不提示
            e.setCancel(true);
            return;
        }
        // A close requested through closeForm or after the task has finished goes through
        // unchanged.
        if ((canClose || isFinished())) {
            return;// 执行完毕或者准备关单
        } // 执行中
        // For a running task, the close is cancelled and a confirmation is shown instead, with Yes
        // labelled as moving to the background and Cancel as terminating. If the job has started
        // but has no task id, the close proceeds.
        if (StringUtils.isNotBlank(getTaskId())) {
            Map<Integer, String> btNameMap = new HashMap<>(16);
            btNameMap.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("转入后台", "PortalSchemeProgressAbstract_6", BOS_PORTAL_PLUGIN));
            btNameMap.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("终止", "PortalSchemeProgressAbstract_7", BOS_PORTAL_PLUGIN));
            // 模拟窗口关闭，调用转入后台或者挂起的逻辑
            getView().showConfirm(ResManager.loadKDString("正在准备执行任务，您点击了关闭，请确认是终止还是转入后台?",
                    "PortalSchemeProgressAbstract_8", BOS_PORTAL_PLUGIN), StringUtils.EMPTY, MessageBoxOptions.OKCancel,
                    null, new ConfirmCallBackListener(CONFIRMED_TOBACKGROUND_OR_SUSPEND, this), btNameMap);
            stopBar();// 弹出提示框时，暂停动画
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        String callBackId = messageboxclosedevent.getCallBackId();
        // Callback ids other than the three constants fall through and do nothing here.
        switch (callBackId){
            case CONFIRMED_TOBACKGROUND_OR_SUSPEND:
                confirmToBackGroundOrSuspend(messageboxclosedevent);
                break;
            case CONFIRMED_TOBACKGROUND:
                confirmToBackGround(messageboxclosedevent);
                break;
            case CONFIRMED_SUSPEND:
                confirmSuspend(messageboxclosedevent);
                break;
        }
    }

    private void confirmToBackGroundOrSuspend(MessageBoxClosedEvent messageboxclosedevent) {
        // Any result other than Yes, including Cancel or dismissing the box, terminates the task.
        if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            // 转后台，不管调度任务
            toBackground();
        } else {
            // 标记cache为挂起（终止），删除任务并关闭表单
            suspendExport();
        }
    }

    private void confirmToBackGround(MessageBoxClosedEvent messageboxclosedevent) {
        if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            toBackground();
        }
    }

    private void confirmSuspend(MessageBoxClosedEvent messageboxclosedevent) {
        if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            suspendExport();
        }
    }

    private void suspendExport() {
        // Writes the key as its own value into the app cache; complete later treats the presence
        // of this entry as a termination.
        getCurrentAppCache().put(getCurrentAppCacheKey(),getCurrentAppCacheKey());
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            parentView.showSuccessNotification(ResManager.loadKDString("任务已被终止。", "PortalSchemeProgressAbstract_9", BOS_PORTAL_PLUGIN));
            getView().sendFormAction(parentView);
        }
        setStart(true);// 关闭表单时不提示
        // getJobFormInfo may return null if no info was ever cached; the task id comes from the
        // custom parameter or the page cache.
        TaskClientProxy.delTask(getJobFormInfo(), getTaskId(), null);
        closeForm();
    }

    /**
     * 获取任务参数
     */
    private JobFormInfo getJobFormInfo() {
        String str;
        // As with getTaskId, a custom parameter takes precedence over the page cache.
        if (getFormShowParameter().getCustomParams().containsKey(CACHEKEY_JOBFORMINFO)){
            str = (String) getFormShowParameter().getCustomParam(CACHEKEY_JOBFORMINFO);
        }else {
            str = getPageCache().get(CACHEKEY_JOBFORMINFO);
        }
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return SerializationUtils.fromJsonString(str, JobFormInfo.class);
    }

    private void toBackground() {
        // The form closes first and the task is handed over afterwards. When no task id exists,
        // only the close happens.
        closeForm();
        String taskId = getTaskId();
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // A task that TaskClientProxy already tracks is not added again, so no second monitor is
        // started for it.
        if (TaskClientProxy.isExistTask(taskId)) {
            return;
        }

        JobFormInfo jobFormInfo = getJobFormInfo();
        // 转后台：存任务信息
        TaskClientProxy.addTask(getView(), jobFormInfo, taskInfo);
        // 监控
        BackgroundTaskSubscriber subscriber =
                new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
        // The subscriber runs once on the portal-task-background-monitor pool, carrying the
        // request context, the job info and the task id.
        ThreadPools.executeOnce("portal-task-background-monitor", subscriber);
    }

}
