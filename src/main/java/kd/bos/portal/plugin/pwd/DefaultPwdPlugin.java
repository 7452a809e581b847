/*
 * Form plugin for the account's initial password. It forwards each lifecycle, click,
 * property-change and confirm event to a DefaultPwdService built over this form's view, model and
 * page cache. Access is checked in preOpenForm, so only users who pass the admin check can open
 * the form.
 */
package kd.bos.portal.plugin.pwd;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description: 默认密码插件
 */
public class DefaultPwdPlugin extends AbstractFormPlugin implements ClickListener {

    private DefaultPwdService defaultPwdService;

    @Override
    public void initialize() {
        // The service must exist before any other event forwards to it, so it is built here. The
        // next call routes toolbar and password field clicks back to this plugin.
        defaultPwdService = new DefaultPwdService(this.getView(), this.getModel(), this.getPageCache());
        defaultPwdService.addClickListener(this);
        // 添加按钮监听
        this.addClickListeners(new String[]{"close_eye", "open_eye",
                "close_eye_confirm", "open_eye_confirm"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        defaultPwdService.beforeBindData();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        defaultPwdService.renderData();
    }

    @Override
    public void click(EventObject evt) {
        defaultPwdService.textClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        defaultPwdService.afterDoOperation(args, this);
    }

    /**
     * 校验用户权限, 非超级管理员不能打开
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Cancelling with a message stops the form from opening. The service repeats the same
        // admin check when edit is chosen.
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId(), "10")) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("初始密码仅超级管理员可修改。", "DefaultPwdService_20", DefaultPwdService.BOS_PORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * 监听表单的数值改变
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        defaultPwdService.changeValue(e);
    }

    /**
     * 监听消息提示框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The save confirmation built in the service names this plugin as its listener, so the
        // answer arrives here and is handed back to the service.
        defaultPwdService.confirmCallBack(event);
    }

}
