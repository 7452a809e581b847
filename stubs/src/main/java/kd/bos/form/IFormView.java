// Stand-in for the host platform: a form view; the stand-in records what plug-ins ask of it.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    <T> T getService(Class<T> type);

    String getPageId();

    String getEntityId();

    String getFormId();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends FormShowParameter> T getFormShowParameter();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> meta);

    void showForm(FormShowParameter parameter);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showErrMessage(String msg, String title);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer delay);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer delay);

    void showErrorNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue);

    void showFieldTip(FieldTip tip);

    void showLoading(ILocaleString text, int delay);

    void hideLoading();

    void addClientCallBack(String name);

    void addClientCallBack(String name, int milliseconds);

    void openUrl(String url);

    void download(String url);

    void executeClientCommand(String command, Object... args);

    void sendFormAction(IFormView view);

    void returnDataToParent(Object data);

    void close();

    void setStatus(OperationStatus status);

    void setFormTitle(ILocaleString title);

    OperationResult invokeOperation(String operateKey);

    /** The client actions this view still has to send, or null when there are none. */
    List<Object> getActionResult();

    /** Whether a view with the page id is open in the session. */
    boolean existView(String pageId);

    void activate();

    void cacheFormShowParameter();
}
