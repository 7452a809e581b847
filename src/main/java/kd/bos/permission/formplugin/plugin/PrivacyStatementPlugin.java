/*
 * Edit-form logic for a privacy statement whose HTML body is stored in the content_tag field but
 * edited in the htmledit rich text control. afterBindData copies the field into the editor, and
 * beforeItemClick copies the editor back before save, submit, save-and-new and close, so the field
 * holds the edits only from those points on. The importbytpl operation opens a modal list of
 * templates, and the chosen template's content replaces the editor text. The usescope value
 * decides whether the form field is shown and required.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *  隐私声明管理.
 *
 */
public class PrivacyStatementPlugin extends AbstractFormPlugin {

    /**
     * 业务对象.
     */
    public static final String FORM = "form";

    private static final Log logger = LogFactory.getLog(PrivacyStatementPlugin.class);
    private static final String KEY_MAINBAR = "tbmain";
    private static final String BTN_SAVE = "bar_save";
    private static final String BTN_SUBMIT = "bar_submit";
    private static final String BTN_SAVEANDNEW = "bar_saveandnew";
    private static final String BTN_CLOSE = "bar_close";
    private static final String CONTENT = "content_tag";
    private static final String PRIVACY_STATEMENT_TPL = "privacystatementtpl";
    private static final String HTMLEDIT = "htmledit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_MAINBAR);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object obj = this.getModel().getValue(CONTENT);
        // Blank content leaves the editor as it is, for example on a new statement.
        if(StringUtils.isNotBlank(obj)){
            RichTextEditor richTextEditor = this.getView().getControl(HTMLEDIT);
            richTextEditor.setText(obj.toString());
        }
        // Runs after binding so the form field's visibility matches a loaded usescope, not only
        // later changes to it.
        showViewByUseScope();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case BTN_SAVE:
            case BTN_SUBMIT:
            case BTN_CLOSE:
            case BTN_SAVEANDNEW:
                // Runs before the item's operation, so the model already holds the editor text
                // when the operation runs.
                this.copyRichtextedit2Content();
                break;
            default:
                break;
        }
    }

    /**
     * 按模板导入.
     */
    private void importByTpl(){
        ListShowParameter lsp = ShowFormHelper.createShowListForm(PRIVACY_STATEMENT_TPL, false);
        lsp.getOpenStyle().setShowType(ShowType.Modal);//显示方式，模态窗体
        // The callback id is the template entity name, which closedCallBack checks to recognise
        // the template picker.
        lsp.setCloseCallBack(new CloseCallBack(this, PRIVACY_STATEMENT_TPL));
        this.getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if(PRIVACY_STATEMENT_TPL.equals(actionId)){
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)e.getReturnData();
            // Exactly one row must come back; a cancelled or multi-row result leaves the editor
            // unchanged. The template text goes only into the editor and reaches content_tag when
            // a toolbar item copies it.
            if(selectedRows!=null && selectedRows.size()==1){
                Object pkId = selectedRows.getPrimaryKeyValues()[0];
                DynamicObject dyObj = BusinessDataServiceHelper.loadSingle(pkId, PRIVACY_STATEMENT_TPL);
                String content = dyObj.getString(CONTENT);
                RichTextEditor richTextEditor = this.getView().getControl(HTMLEDIT);
                richTextEditor.setText(content);
            }
        }
    }


    /**
     * 将富文本编辑框的值赋值到内容字段.
     */
    private void copyRichtextedit2Content(){
        RichTextEditor richTextEditor = this.getView().getControl(HTMLEDIT);
        String content = richTextEditor.getText();
        this.getModel().setValue(CONTENT, content);
    }

    /**
     * 操作执行后处理.
     * @param evt After operation arguments
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String opKey = evt.getOperateKey();
        OperationResult opResult = evt.getOperationResult();
        // A failed operation skips both the template import and the editor clear.
        if(opResult!=null && !opResult.isSuccess()){//业务操作失败则不处理
            return;
        }
        switch (opKey) {
            // 按模板导入
            case "importbytpl":
                this.importByTpl();
                break;
            default:
                break;
        }
        // Clears the editor after a successful save-and-new so the new record does not start with
        // the previous statement's text.
        if(evt.getSource() instanceof SaveAndNew){
            this.clearRichtextedit();
        }
    }

    /**
     * 清空富文本编辑框.
     */
    private void clearRichtextedit(){
        RichTextEditor richTextEditor = this.getView().getControl(HTMLEDIT);
        richTextEditor.setText("");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if(StringUtils.equals("usescope", fieldKey)){
            showViewByUseScope();
        }
    }


    /**
     * 根据使用范围，选择业务对象是否控制可见
     */
    private void showViewByUseScope(){
        FieldEdit fieldEdit = this.getControl(FORM);
        // Scope "1" clears the form value, hides the field and makes it optional. Any other scope
        // shows it and requires it, and the save validator also enforces a form for scope "0".
        if("1".equals(this.getModel().getValue("usescope"))){
            this.getModel().setValue(FORM, null);
            this.getView().setVisible(false, FORM);
            fieldEdit.setMustInput(false);
            this.getView().updateView(FORM);
        }else {
            this.getView().setVisible(true, FORM);
            fieldEdit.setMustInput(true);
            this.getView().updateView(FORM);
        }

    }
}
