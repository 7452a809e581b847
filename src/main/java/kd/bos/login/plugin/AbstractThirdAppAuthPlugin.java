/*
 * Base form plugin for a card that lists configured third-party apps in an entry grid. Row clicks
 * open the subclass's config bill in view mode, the add button opens it empty in add mode, and the
 * detect button opens the subclass's detection wizard for the current row. Every popup is modal
 * and carries the same close action id, so closing any of them rebuilds the grid through
 * initalEntityData. The same method also fills the grid when new data is first created.
 */
package kd.bos.login.plugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 第三方应用认证卡片插件基类
 * 卡片分录 appentity 列出已配置的应用：点击一行查看该应用的配置，“新增应用”打开空的配置页面，
 * “立即检测”对当前行打开连接检测向导；弹出的页面关闭后重新加载卡片。
 */
public abstract class AbstractThirdAppAuthPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * 应用分录
     */
    private static final String APP_ENTITY = "appentity";
    /**
     * 新增应用按钮
     */
    private static final String BTN_ADDAPP = "addapp";
    /**
     * 立即检测按钮
     */
    private static final String BTN_CONNECTDETEC = "connectdetec";
    /**
     * 弹出页面关闭后刷新卡片
     */
    private static final String REFRESH_CARD = "refreshCard";

    /**
     * 应用配置的表单标识，也是配置数据的实体
     */
    protected abstract String getFormId();

    /**
     * 连接检测向导的表单标识，为空表示该应用没有检测向导
     */
    protected abstract String getConfigDetecFormId();

    /**
     * 第三方应用类型，与配置页面一致
     */
    protected abstract Long getImType();

    /**
     * 第三方平台错误码对应的提示
     */
    protected abstract String getErrorCodeMsg(String resourceId);

    /**
     * 从配置数据重新生成卡片分录
     */
    protected abstract void initalEntityData();

    /**
     * The grid registers this plugin as its row listener so that row clicks reach entryRowClick,
     * alongside the two button listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_ADDAPP, BTN_CONNECTDETEC);
        EntryGrid grid = this.getControl(APP_ENTITY);
        grid.addRowClickListener(this);
    }

    /**
     * Fills the card when the form's data is first created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initalEntityData();
    }

    /**
     * 清除卡片上旧的应用行，重新加载前调用
     *
     * @param entryKey 分录标识
     */
    protected void clearOldNotify(String entryKey) {
        // Deletes every row of the given entry. It is meant to run before a refill so that
        // reloaded rows replace the old ones instead of adding to them.
        this.getModel().deleteEntryData(entryKey);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control. Keys other than the two buttons are left to the
        // base handling.
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_ADDAPP.equals(key)) {
            // A null primary key combined with ADDNEW opens a blank configuration.
            showConfigForm(null, OperationStatus.ADDNEW);
        } else if (BTN_CONNECTDETEC.equals(key)) {
            showConnectDetec();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 点击应用行，查看该应用的配置
        Object pkValue = this.getModel().getValue("id", evt.getRow());
        if (pkValue != null) {
            showConfigForm(pkValue, OperationStatus.VIEW);
        }
    }

    /**
     * Opens the bill getFormId as a modal. pkValue selects the record, or none when it is null.
     * The close callback makes the card reload.
     */
    private void showConfigForm(Object pkValue, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getFormId());
        parameter.setPkId(pkValue);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, REFRESH_CARD));
        this.getView().showForm(parameter);
    }

    /**
     * 对当前选中的应用打开连接检测向导，没有检测向导或没有选中行时不处理
     */
    private void showConnectDetec() {
        String formId = getConfigDetecFormId();
        // With no selection the index is -1, so the method returns before it reads any value.
        int row = this.getModel().getEntryCurrentRowIndex(APP_ENTITY);
        if (StringUtils.isBlank(formId) || row < 0) {
            return;
        }
        Object pkValue = this.getModel().getValue("id", row);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The app id travels as the custom parameter pkValue because a plain FormShowParameter is
        // used here, not a bill parameter.
        parameter.setCustomParam("pkValue", pkValue);
        parameter.setCloseCallBack(new CloseCallBack(this, REFRESH_CARD));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only closes with the refreshCard id, which both popups set, reload the card; other
        // closes get only the base handling.
        if (REFRESH_CARD.equals(evt.getActionId())) {
            initalEntityData();
        }
    }
}
