/*
 * Shows a privacy statement to the signed-in user and records whether they agree, decline or
 * withdraw consent. afterCreateNewData takes the statement either as a JSON map in the "data"
 * parameter or by loading it from a "privacystmtId" parameter, renders its content, and stores the
 * map and its location in the page cache. The click handlers, the confirm callback, the PDF
 * download and saveEntity all read that cached map back through getPrivacyData, so they depend on
 * the form having been opened with statement data. Agreeing saves status 1 and closes the form,
 * while a confirmed decline or withdrawal saves its status and then logs the user out.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.login.utils.LoginUtils;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.IPrivacyStatementService;
import kd.bos.portal.service.impl.PrivacyStatementServiceImpl;
import kd.bos.portal.util.PortalLogUtils;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.url.UrlService;

public class PrivacyStatementOperationPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    private static final String BTN_CANCEL = "btncancel";

    private static final String BTN_BACKOUT = "btnbkout";

    private static final String BTN_ISEE = "btnisee";

    private static final String VECTORAP_DOWNLOAD = "vectorap_download";

    private static final String LABELAP_DOWNLOAD = "labelap_download";

    private static final String LOCATION = "location";

    private static final String DISAGREE_CONFIRM = "disagree_comfirm";

    /**
     * Status values written to isagree: 1 on agreeing, 2 on withdrawing from the search page, and
     * a literal "0" for declining elsewhere. AGREE_STATUS is also compared with the incoming
     * isagree to choose which buttons show.
     */
    private static final String BACKOUT_STATUS = "2";

    private static final String AGREE_STATUS = "1";

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * Used only by getPrivacystmtData, to load a statement by id when the form is opened without a
     * data map.
     */
    private IPrivacyStatementService privacyStatementService = new PrivacyStatementServiceImpl();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two download keys lead to the same downloadPrivacy call.
        addClickListeners(BTN_CANCEL, BTN_OK, BTN_BACKOUT, VECTORAP_DOWNLOAD, LABELAP_DOWNLOAD);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String data = (String) this.getView().getFormShowParameter().getCustomParam("data");
        Map<String, String> mapData = new HashMap<>(8);
        // A blank or absent data parameter leaves mapData empty, which sends control to the id
        // lookup below.
        if(StringUtils.isNotBlank(data)){
            mapData = SerializationUtils.fromJsonString(data, Map.class);
        }
        if(ObjectUtils.isEmpty(mapData)){
            // 从数据中心获取隐私声明信息
            String privacystmtId = (String) this.getView().getFormShowParameter().getCustomParam("privacystmtId");
            if(StringUtils.isBlank(privacystmtId)){
                return;
            }
            // An id that finds no statement yields an empty map, so the form is left unrendered
            // and nothing is cached.
            mapData = this.getPrivacystmtData(privacystmtId);
            if(ObjectUtils.isEmpty(mapData)){
                return;
            }
            // Re-serialising the loaded map keeps the page cache in the same JSON form as a
            // passed-in data parameter, which getPrivacyData later parses for pkid and formid.
            data = SerializationUtils.toJsonString(mapData);
        }
        if(!ObjectUtils.isEmpty(mapData)){
            String content = mapData.get("content");
            Html html = this.getControl("htmlap");
            html.setConent(String.format("<div>%s</div>", content));
            this.getPageCache().put("data", data);
            this.getPageCache().put(LOCATION, mapData.get(LOCATION));
            String location = mapData.get(LOCATION);
            // On the search page OK and Cancel are hidden. BTN_BACKOUT stays visible only when the
            // record's userid is the current user and isagree is "1"; otherwise BTN_ISEE is left
            // visible. Example: another user's agreed record hides BTN_BACKOUT, and the user's own
            // record with isagree "0" first hides BTN_ISEE, then shows it again and hides
            // BTN_BACKOUT.
            if("searchPage".equals(location)) {
                // 设置按钮可见性
                this.getView().setVisible(false, BTN_OK, BTN_CANCEL);
                String userid = mapData.get("userid");
                String useridCtx = RequestContext.get().getUserId();
                if(!useridCtx.equals(userid)){
                    this.getView().setVisible(false, BTN_BACKOUT);
                }else {
                    this.getView().setVisible(false, BTN_ISEE);
                }
                String isagree = mapData.get("isagree");
                if(!AGREE_STATUS.equals(isagree)){
                    this.getView().setVisible(false, BTN_BACKOUT);
                    this.getView().setVisible(true, BTN_ISEE);
                }
            }else {
                // Elsewhere the user decides with OK or Cancel, so the withdraw and search-page
                // buttons are hidden.
                this.getView().setVisible(false, BTN_BACKOUT, BTN_ISEE);
            }

            // 隐藏关闭按钮
            Map<String, Object> controlMetadata = new HashMap<>();
            // Turns off the close button on the root control, leaving OK, which closes the form,
            // and the confirmed decline, which logs out, as the ways out handled here.
            controlMetadata.put("isShowClose", false);
            this.getView().updateControlMetadata(this.getView().getRootControl().getKey(), controlMetadata);
            // 更新dom
            this.getView().updateView("htmlap");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case BTN_OK :
                // agreeSign reads the cached map and then clears it, so it runs before the view is
                // closed.
                this.agreeSign();
                this.getView().close();
                break;
            case BTN_CANCEL :
            case BTN_BACKOUT :
                // Neither key saves at once: disagreeSign only opens a confirmation, and the save
                // and logout happen in confirmCallBack.
                this.disagreeSign();
                break;
            case VECTORAP_DOWNLOAD :
            case LABELAP_DOWNLOAD :
                this.downloadPrivacy();
                break;
            default :
                break;
        }
    }

    /**
     * 下载隐私声明.
     */
    private void downloadPrivacy(){
        Map<String, String> privacyData = this.getPrivacyData();
        // The key comes from the cached map; without one there is nothing to print.
        String pkid = privacyData.get("pkid");
        if(StringUtils.isBlank(pkid)){
            return;
        }
        List<Object> pkList = new ArrayList(2);
        pkList.add(Long.parseLong(pkid));
        this.printPrivacy(pkList);
    }

    /**
     * 打印隐私声明.
     * @param pks 主键id
     */
    private void printPrivacy(List<Object> pks){
        // 封装打印任务
        PrintWork printWork = new PrintWork();
        // Builds one PDF print task for the given keys, in the request's language, using the
        // template found by its number. Only the first generated attachment is offered to the
        // user.
        printWork.setPrintLang(RequestContext.get().getLang().name());
        printWork.setExpType("pdf");
        PrintTask printTask = new PrintTask();
        printTask.setPkIds(pks);
        printTask.setTplId(BosPrintServiceHelper.getTplIdByNum("kdprint_privacystatement_prtpl"));
        List<PrintTask> printTasks = new ArrayList<>(2);
        printTasks.add(printTask);
        printWork.setTaskList(printTasks);
        // 获取生成结果
        PrtAttach prtAttach = BosPrintServiceHelper.execPrint(printWork);
        // 下载
        List<PrtAttach.AttachDetail> attachDetails = prtAttach.getAttachDetail();
        if(attachDetails==null || attachDetails.isEmpty()){
            return;
        }
        PrtAttach.AttachDetail attachDetail = attachDetails.get(0);
        String filePath = attachDetail.getFilePath();
        IFormView view = this.getView();
        // 移动端走移动端预览
        if(view instanceof MobileFormView){
            PrtTaskResult.Attach attach = new PrtTaskResult.Attach();
            attach.setAttachId(attachDetail.getAttachId());
            List<PrtTaskResult.Attach> attachList = new ArrayList<>(2);
            attachList.add(attach);
            PrintOperationHelper.mobilePreview(view, view, prtAttach.getTaskId(), attachList);
        }else {
            if(null != filePath){
                //附件地址获取
                String url = LoginUtils.getPathString(UrlService.getDomainContextUrl())
                        + "api/print/download.do?taskId=%1s&attachId=%2s&downloadAttach=true";
                this.getView().download(String.format(url, prtAttach.getTaskId(), attachDetail.getAttachId()));
            }
        }
    }

    /**
     * 代表同意.
     */
    private void agreeSign(){
        // 保存数据中心数据
        this.saveEntity(1);
        // 清除缓存
        this.getPageCache().remove("data");
    }

    /**
     * 代表不同意.
     */
    private void disagreeSign(){
        // 隐私声明弹框若是从搜索界面跳转过去，需要有撤销的确认
        String location = this.getPageCache().get(LOCATION);
        // The status travels as the confirm box's custom value: BACKOUT_STATUS "2" from the search
        // page, "0" otherwise. confirmCallBack parses it back into the Integer passed to
        // saveEntity.
        if("searchPage".equals(location)){
            this.getView().showConfirm(ResManager.loadKDString("\u64a4\u9500\u201c\u9690\u79c1\u653f\u7b56\u201d\u7684\u540c\u610f\u540e\uff0c\u5c06\u65e0\u6cd5\u4f7f\u7528\u7cfb\u7edf\u5e76\u81ea\u52a8\u9000\u51fa\uff0c\u786e\u8ba4\u8981\u64a4\u9500\u5417\uff1f", "PrivacyStatementOperationPlugin_0", BOS_PORTAL_PLUGIN),
                    null, MessageBoxOptions.YesNo, null, new ConfirmCallBackListener(DISAGREE_CONFIRM, this), null, BACKOUT_STATUS);
        }else {
            this.getView().showConfirm(ResManager.loadKDString("\u786e\u8ba4\u4e0d\u540c\u610f\u5e76\u9000\u51fa\u8d26\u53f7\uff1f", "PrivacyStatementOperationPlugin_1", BOS_PORTAL_PLUGIN),
                    null, MessageBoxOptions.YesNo, null, new ConfirmCallBackListener(DISAGREE_CONFIRM, this), null, "0");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String value = mbce.getCustomVaule();
        String callBackId = mbce.getCallBackId();
        // Only a Yes on the decline box acts. No leaves the stored status unchanged and the user
        // logged in.
        if(callBackId.equals(DISAGREE_CONFIRM) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            // 保存数据中心数据
            this.saveEntity(Integer.valueOf(value));
            // 退出登录
            this.loginout();
        }
    }

    /**
     * 退出登录.
     */
    private void loginout(){
        // The logout runs on the client: an openUrl action opens the logout endpoint, and a portal
        // log entry records it.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String,String> mpURL = new HashMap<String, String>();
        mpURL.put("url", "auth/logout.do");
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);
        // 记录退出日志
        PortalLogUtils.addLog("bos_user", "83bfebc8000037ac", "logout",
                new MultiLangEnumBridge("\u9000\u51fa", "PrivacyStatementOperationPlugin_2", BOS_PORTAL_PLUGIN),
                new MultiLangEnumBridge("\u9000\u51fa\u6210\u529f", "PrivacyStatementOperationPlugin_3", BOS_PORTAL_PLUGIN));
    }

    /**
     * 同意\不同意,记录隐私声明状态.
     * @param isagree 是否同意:0不同意 1同意 2撤销
     */
    private void saveEntity(Integer isagree){
        String privacystmtParam = "privacystmt";
        String isagreeParam = "isagree";
        String modifytimeParam = "modifytime";
        // Statement keys come from the cached map, so this relies on afterCreateNewData having
        // filled the cache.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // 获取缓存的数据
        Map<String, String> mapData = this.getPrivacyData();
        String pkid = mapData.get("pkid");
        String formid = mapData.get("formid");
        // 按照用户和业务实体查询
        QFilter userFilter = new QFilter("user", "=", userId);
        QFilter privacyFilter = null;
        // The user's existing record is matched by user plus either the statement's form with
        // scope "0", or by scope "1" when the cached map has no formid. formid is present only
        // when the caller supplied it in the data parameter, because getPrivacystmtData fills just
        // content and pkid.
        if(org.apache.commons.lang3.StringUtils.isNotBlank(formid)){
            // 按业务对象查询
            privacyFilter = new QFilter("privacystmt.form", "=", formid).and(new QFilter("privacystmt.usescope", "=", "0"));
        }else {
            // 无业务对象时按使用范围查询
            privacyFilter = new QFilter("privacystmt.usescope", "=", "1");
        }
        DynamicObject userPrivacy = BusinessDataServiceHelper.loadSingle("userprivacystmt", "id, user, privacystmt, isagree, modifytime", new QFilter[]{userFilter, privacyFilter});
        // An existing record is copied unchanged into the history entity before it is overwritten,
        // so the previous status and time are kept. With no match, a new record is created.
        if(userPrivacy != null){
            // 更新前存入备份.
            DynamicObject objForSave = BusinessDataServiceHelper.newDynamicObject("userprivacystmthistory");
            objForSave.set("user", userPrivacy.get("user"));
            objForSave.set(privacystmtParam, userPrivacy.get(privacystmtParam));
            objForSave.set(isagreeParam, userPrivacy.get(isagreeParam));
            objForSave.set(modifytimeParam, userPrivacy.get(modifytimeParam));
            // 新增到隐私声明签署记录历史
            SaveServiceHelper.save(new DynamicObject[]{objForSave});
        }else {
            userPrivacy = BusinessDataServiceHelper.newDynamicObject("userprivacystmt");
        }
        // The matched record is reused, and its statement is replaced by the shown pkid along with
        // the new status and time.
        userPrivacy.set("user", userId);
        userPrivacy.set(privacystmtParam, pkid);
        userPrivacy.set(isagreeParam, isagree);
        userPrivacy.set(modifytimeParam, new Date());
        // 新增到隐私声明签署记录
        SaveServiceHelper.save(new DynamicObject[]{userPrivacy});
    }

    /**
     * 获取缓存中的隐私声明数据.
     * @return 缓存中的隐私声明数据
     */
    private Map<String, String> getPrivacyData(){
        String data = this.getPageCache().get("data");
        return SerializationUtils.fromJsonString(data, Map.class);
    }

    /**
     * 根据id获取隐私声明信息
     * @param privacystmtId privacystmt id
     * @return 隐私声明内容和主键
     */
    private Map<String, String> getPrivacystmtData(String privacystmtId){
        List<QFilter> filters = new ArrayList<QFilter>(2);
        // Long.parseLong throws NumberFormatException on a non-numeric id. Only the first match is
        // used and only content and pkid are filled, so location is absent and the form takes the
        // non-search-page layout.
        filters.add(new QFilter("id", "=", Long.parseLong(privacystmtId)));
        DynamicObject[] privacystmts = privacyStatementService.getPrivacyStatement(filters);
        Map<String, String> result = new HashMap<>(8);
        if(privacystmts != null && privacystmts.length> 0){
            DynamicObject privacystmt = privacystmts[0];
            result.put("content", String.valueOf(privacystmt.get("content_tag")));
            result.put("pkid", String.valueOf(privacystmt.get("id")));
        }
        return result;
    }
}
