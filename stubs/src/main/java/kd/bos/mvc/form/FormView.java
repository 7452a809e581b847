// Stand-in for the host platform: a form view. It joins the plug-ins to the model, page cache and
// controls, fires the host's events on them (host side: the fire* methods the runner calls) and
// records what the plug-ins ask of it, without drawing anything.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IBillView, host.FormHost.Registry {
    /** The operation type of the usual operation keys; other keys do nothing unless the runner names a type. */
    private static final Map<String, String> OP_TYPES = Map.of("save", "save", "submit", "save", "delete", "delete",
            "enable", "enable", "disable", "disable", "new", "new", "modify", "modify", "refresh", "refresh");

    protected FormShowParameter parameter;
    protected final FormDataModel model;
    protected final IPageCache pageCache;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    /** Control types the form's configuration or the runner names (key=Type[:entity]); others are guessed from the key. */
    protected final Map<String, String> controlTypes = new LinkedHashMap<>();
    protected final Map<String, CloseCallBack> closeCallBacks = new LinkedHashMap<>();
    /** The confirmations shown and not yet answered, by callback id. */
    private final Map<String, ShownConfirm> confirms = new LinkedHashMap<>();
    protected final String label;
    private static int openCount;
    /** The order in which the views were made (the runner's "in FORMID" takes the newest). */
    private final int openSeq = ++openCount;
    protected OperationStatus status;
    protected boolean closed;
    protected Object returnData;
    private List<Object> actionResult;
    private OperationResult lastItemOperation;

    public FormView(FormShowParameter parameter, String label) {
        this.parameter = parameter;
        parameter.getPageId();
        this.label = label;
        this.status = parameter.getStatus();
        this.pageCache = new PageCache(parameter.getPageId());
        String entity = parameter instanceof kd.bos.bill.BillShowParameter || parameter.getFormId() == null
                ? parameter.getFormId() : parameter.getFormConfig().getEntityTypeId();
        this.model = new FormDataModel(entity == null ? "" : entity);
        SessionManager.getCurrent().put(parameter.getPageId(), this);
    }

    // ---- joining (host side) ----

    public void addPlugin(IFormPlugin plugin) {
        plugins.add(plugin);
        plugin.setView(this);
        model.addDataModelChangeListener(plugin);
    }

    public int getOpenSeq() {
        return openSeq;
    }

    public Map<String, String> getControlTypes() {
        return controlTypes;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void record(String line) {
        host.FormHost.journal(label + ": " + line);
    }

    @Override
    public void putControl(String key, Control control) {
        controls.put(key.toLowerCase(), control);
    }

    /** The control of the key if the view has made it (or a plug-in joined one), else null. */
    public Control findControl(String key) {
        return controls.get(key.toLowerCase());
    }

    // ---- IFormView ----

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                public void addAction(String actionName, Object param) {
                    record("client action " + actionName + " " + str(param));
                }

                public void invokeControlMethod(String key, String methodName, Object... args) {
                    record("client " + key + "." + methodName + str(Arrays.asList(args)));
                }

                public void setFieldProperty(String key, String property, Object value) {
                    record("client " + key + "." + property + " = " + str(value));
                }
            };
        }
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == FormViewPluginProxy.class) {
            return (T) new FormViewPluginProxy(plugins);
        }
        return kd.bos.service.ServiceFactory.getService(type);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model.getEntityId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public AbstractFormDataModel getFormModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    /**
     * The control of the key: one the view already made, else one a plug-in gives in onGetControl,
     * else a new one of the type the runner named or the key suggests.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        key = key.toLowerCase();
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.onGetControl(args);
            }
            c = args.getControl() != null ? args.getControl() : ControlTypes.create(key, controlTypes.get(key), model.getDataEntity());
            c.setKey(key);
            controls.put(key, c);
            c.setView(this);
        }
        return (T) c;
    }

    @Override
    public Control getRootControl() {
        return getControl(parameter.getFormId() == null ? "root" : parameter.getFormId());
    }

    @Override
    public IFormView getParentView() {
        String parentId = parameter.getParentPageId();
        if (parentId == null) {
            return null;
        }
        IFormView parent = SessionManager.getCurrent().getView(parentId);
        if (parent == null) {
            FormShowParameter p = new FormShowParameter();
            p.setPageId(parentId);
            p.setFormId(parameter.getParentFormId());
            parent = new FormView(p, "parent view");
        }
        return parent;
    }

    @Override
    public IFormView getMainView() {
        String rootId = parameter.getRootPageId() == null ? "root" : parameter.getRootPageId();
        IFormView main = SessionManager.getCurrent().getView(rootId);
        if (main == null) {
            FormShowParameter p = new FormShowParameter();
            p.setPageId(rootId);
            main = new FormView(p, "main view");
        }
        return main;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("setVisible(" + visible + ", " + Arrays.toString(keys) + ")");
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("setEnable(" + enable + ", " + Arrays.toString(keys) + ")");
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        record("setEnable(" + enable + ", row " + row + ", " + Arrays.toString(keys) + ")");
    }

    @Override
    public void updateView() {
        record("updateView()");
    }

    @Override
    public void updateView(String key) {
        record("updateView(" + key + ")");
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        record("updateControlMetadata(" + key + ", " + str(meta) + ")");
    }

    /** Records the form asked for and keeps its close callback for the "closed" step. */
    @Override
    public void showForm(FormShowParameter p) {
        if (p.getParentPageId() == null) {
            p.setParentPageId(getPageId());
        }
        if (p.getCloseCallBack() != null) {
            closeCallBacks.put(p.getCloseCallBack().getActionId(), p.getCloseCallBack());
        }
        record("showForm " + p.describe());
        // The host creates the shown page's view at once: later calls in the same request find it by page id.
        if (p.getRootPageId() == null) {
            p.setRootPageId(parameter.getRootPageId() == null ? "root" : parameter.getRootPageId());
        }
        if (p.getPageId() == null || SessionManager.getCurrent().getView(p.getPageId()) == null) {
            String pageLabel = "page " + (p.getPageId() == null ? p.getFormId() : p.getPageId());
            // the show parameters reach the new page as JSON, where an array comes back as a list
            p.getCustomParams().replaceAll((k, v) -> v instanceof Object[] ? com.alibaba.fastjson.JSON.parseArray(com.alibaba.fastjson.JSON.toJSONString(v)) : v);
            (p.getFormConfig().isMobile() ? new MobileFormView(p, pageLabel) : new FormView(p, pageLabel)).openConfiguredPlugins();
        }
    }

    /**
     * The host joins the plug-ins that the shown form's configuration names (store "host_formconfig".plugins)
     * and opens the form (a bill on the data of its pkId); a form without configured plug-ins stays a record only.
     */
    private void openConfiguredPlugins() {
        String names = parameter.getFormConfig().getPlugins();
        if (names == null || names.trim().isEmpty()) {
            return;
        }
        configure();
        for (String name : names.split(",")) {
            try {
                addPlugin((IFormPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("form " + getFormId() + ": cannot load plug-in " + name, e);
            }
        }
        record("opened as page " + getPageId() + " with " + names);
        fireOpen(parameter instanceof kd.bos.bill.BillShowParameter ? ((kd.bos.bill.BillShowParameter) parameter).getPkId() : null);
    }

    /**
     * Takes the form's control types, field types and defaults (new data and new entry rows) from its
     * configuration (store "host_formconfig"), as the host takes them from the form's metadata.
     */
    public void configure() {
        host.FormHost.controlTypes(getFormId()).forEach((k, v) -> controlTypes.put(k.toLowerCase(), v));
        model.getFieldTypes().putAll(host.FormHost.fieldTypes(getFormId()));
        for (Map.Entry<String, Object> e : host.FormHost.defaults(getFormId()).entrySet()) {
            if (e.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                List<DynamicObject> rows = (kd.bos.dataentity.entity.DynamicObjectCollection) e.getValue();
                model.getEntryDefaults().put(e.getKey(), rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0).getValues());
            } else {
                model.getDefaults().put(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public void showMessage(String msg) {
        record("showMessage(" + str(msg) + ")");
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        record("showMessage(" + str(msg) + ", " + str(detail) + ", " + type + ")");
    }

    @Override
    public void showErrMessage(String msg, String title) {
        record("showErrMessage(" + str(msg) + ", " + str(title) + ")");
    }

    @Override
    public void showTipNotification(String msg) {
        record("showTipNotification(" + str(msg) + ")");
    }

    @Override
    public void showTipNotification(String msg, Integer delay) {
        record("showTipNotification(" + str(msg) + ", " + delay + ")");
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("showSuccessNotification(" + str(msg) + ")");
    }

    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        record("showSuccessNotification(" + str(msg) + ", " + delay + ")");
    }

    @Override
    public void showErrorNotification(String msg) {
        record("showErrorNotification(" + str(msg) + ")");
    }

    private record ShownConfirm(ConfirmCallBackListener listener, MessageBoxOptions options, String customValue) {
    }

    private void keepConfirm(ConfirmCallBackListener listener, MessageBoxOptions options, String customValue) {
        if (listener != null) {
            confirms.put(listener.getCallBackId(), new ShownConfirm(listener, options, customValue));
        }
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        record("showConfirm(" + str(msg) + ", " + options + ")");
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        keepConfirm(listener, options, null);
        record("showConfirm(" + str(msg) + ", " + options + ", " + listener + ")");
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(msg, detail, options, type, listener, btnNames, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        keepConfirm(listener, options, customValue);
        record("showConfirm(" + str(msg) + ", " + options + ", " + type + ", " + listener
                + (btnNames == null ? "" : ", " + str(btnNames)) + (customValue == null ? "" : ", custom " + str(customValue)) + ")");
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        record("showFieldTip(" + tip + ")");
    }

    @Override
    public void showLoading(ILocaleString text, int delay) {
        record("showLoading(" + str(text) + ", " + delay + ")");
    }

    @Override
    public void hideLoading() {
        record("hideLoading()");
    }

    @Override
    public void addClientCallBack(String name) {
        record("addClientCallBack(" + name + ")");
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        record("addClientCallBack(" + name + ", " + milliseconds + ")");
    }

    @Override
    public void openUrl(String url) {
        record("openUrl(" + str(url) + ")");
    }

    @Override
    public void download(String url) {
        record("download(" + str(url) + ")");
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        record("executeClientCommand(" + command + ", " + str(Arrays.asList(args)) + ")");
    }

    @Override
    public void sendFormAction(IFormView view) {
        if (view != this && view != null) {
            record("sendFormAction(" + view.getPageId() + ")");
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        record("returnDataToParent(" + str(data) + ")");
    }

    /** Closing asks the plug-ins first (beforeClosed may cancel). */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            record("close() cancelled by beforeClosed");
            return;
        }
        closed = true;
        record("close()");
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.pageRelease(new EventObject(this));
        }
        SessionManager.getCurrent().remove(getPageId());
        // A page shown with a close callback hands what it returned to its parent view's callback.
        CloseCallBack callBack = parameter.getCloseCallBack();
        IFormView parent = SessionManager.getCurrent().getView(parameter.getParentPageId());
        if (callBack != null && parent instanceof FormView && parent != this) {
            ((FormView) parent).fireClosed(callBack.getActionId(), returnData);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        record("setStatus(" + status + ")");
    }

    @Override
    public void setFormTitle(ILocaleString title) {
        record("setFormTitle(" + str(title) + ")");
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * The option is dropped here, so the operation runs the same as with no option, whereas the
     * platform's invokeOperation hands the option and its variables to the operation it runs.
     */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        record("invokeOperation(" + operateKey + ")");
        return fireOperation(operateKey, null);
    }

    @Override
    public void activate() {
        record("activate()");
    }

    @Override
    public List<Object> getActionResult() {
        return actionResult;
    }

    @Override
    public boolean existView(String pageId) {
        return SessionManager.getCurrent().getView(pageId) != null;
    }

    @Override
    public void cacheFormShowParameter() {
        record("cacheFormShowParameter()");
    }

    protected static String str(Object v) {
        return host.FormHost.str(v);
    }

    // ---- the host's events (fired by the runner) ----

    /** Opens the form: preOpenForm, initialize, registerListener, new or loaded data, bind. */
    public boolean fireOpen(Object pk) {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            record("open cancelled by preOpenForm" + (pre.getCancelMessage() == null ? "" : ": " + str(pre.getCancelMessage())));
            return false;
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.initialize();
        }
        EventObject e = new EventObject(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.registerListener(e);
        }
        afterListeners();
        if (pk != null) {
            model.load(pk);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.afterLoadData(e);
            }
        } else {
            model.createNewData();
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.afterCreateNewData(e);
            }
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeBindData(e);
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterBindData(e);
        }
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.form.field.BasedataEdit) {
                ((kd.bos.form.field.BasedataEdit) c).fireAfterBindingData();
            }
        }
        afterBind();
        return true;
    }

    /** A list or tree list view builds its tree here. */
    protected void afterListeners() {
    }

    /** A list view loads its rows here. */
    protected void afterBind() {
    }

    /**
     * Runs a form operation: beforeDoOperation (may cancel), the host's part (save stores the data
     * entity, delete removes it, both through the entity's operation plug-ins; other keys do nothing),
     * afterDoOperation.
     */
    public OperationResult fireOperation(String operateKey, String type) {
        // The type comes only from the key's name or from the runner. The platform takes an
        // operation's type from the form's metadata for that key, so a key set up there as, say, a
        // save under another name does nothing here unless the runner passes its type.
        String opType = type != null ? type : OP_TYPES.getOrDefault(operateKey, "donothing");
        FormOperate operate = "donothing".equals(opType) ? new kd.bos.entity.operate.Donothing(operateKey, this)
                : "saveandnew".equals(opType) ? new kd.bos.entity.operate.SaveAndNew(operateKey, this) : new FormOperate(operateKey, opType, this);
        operate.setListSelectedData(selectedRowsForOperation());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, operate.getListSelectedData());
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            record("operation " + operateKey + " cancelled by beforeDoOperation" + (before.getCancelMessage() == null ? "" : ": " + str(before.getCancelMessage())));
            return null;
        }
        OperationResult result = doOperation(operateKey, opType, operate.getListSelectedData());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result, operate.getListSelectedData());
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    protected ListSelectedRowCollection selectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    /** The host's part of an operation on an edit form's data entity. */
    protected OperationResult doOperation(String operateKey, String opType, ListSelectedRowCollection selected) {
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        if ("save".equals(opType) || "saveandnew".equals(opType)) {
            ran(result, "save", host.OperationRunner.runConfigured(model.getEntityId(), "save", new DynamicObject[]{data}), data);
            if ("saveandnew".equals(opType)) {
                model.createNewData();
            }
        } else if ("delete".equals(opType) && data.getPkValue() != null) {
            ran(result, "delete", host.OperationRunner.runConfigured(model.getEntityId(), "delete", new DynamicObject[]{data}), data);
        }
        return result;
    }

    /** The outcome of an operation that ran over the data entity: its validation errors, else its key as a success. */
    private void ran(OperationResult result, String operation, List<String> errors, DynamicObject data) {
        errors.forEach(e -> record("operation " + operation + ": " + e));
        errors.forEach(result::addError);
        if (errors.isEmpty()) {
            result.getSuccessPkIds().add(data.getPkValue());
        }
    }

    /** The same, with the parameters the client sends with the item click. */
    public int fireItemClick(String toolbarKey, String itemKey, String operationKey, Map<String, Object> params) {
        List<kd.bos.form.control.events.ItemClickListener> listeners = new ArrayList<>(getControl(toolbarKey).getItemClickListeners());
        Control item = findControl(itemKey);
        if (item != null && !itemKey.equalsIgnoreCase(toolbarKey)) {
            for (kd.bos.form.control.events.ItemClickListener l : item.getItemClickListeners()) {
                if (!listeners.contains(l)) {
                    listeners.add(l);
                }
            }
        }
        Control source = getControl(toolbarKey);
        kd.bos.form.control.events.BeforeItemClickEvent before = new kd.bos.form.control.events.BeforeItemClickEvent(source, itemKey, operationKey);
        for (kd.bos.form.control.events.ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            record("item " + itemKey + " cancelled by beforeItemClick");
            return -1;
        }
        kd.bos.form.control.events.ItemClickEvent evt = new kd.bos.form.control.events.ItemClickEvent(source, itemKey, operationKey, params);
        for (kd.bos.form.control.events.ItemClickListener l : listeners) {
            l.itemClick(evt);
        }
        if (operationKey != null) {
            lastItemOperation = fireOperation(operationKey, null);
        }
        return listeners.size();
    }

    /** The result of the operation the last item click ran. */
    public OperationResult getLastItemOperation() {
        return lastItemOperation;
    }

    /** The answer to a confirmation shown with this callback id reaches the plug-in its listener names (all
     *  plug-ins if none); OK on an OK/Cancel box comes back as Yes. -1 when no such confirmation is open. */
    public int fireConfirm(String callBackId, MessageBoxResult result, String customValue) {
        ShownConfirm shown = confirms.remove(callBackId);
        if (shown == null) {
            return -1;
        }
        boolean okCancel = shown.options() == MessageBoxOptions.OKCancel;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, okCancel && result == MessageBoxResult.OK ? MessageBoxResult.Yes : result);
        e.setCustomVaule(customValue != null ? customValue : shown.customValue());
        int n = 0;
        for (IFormPlugin p : targets(shown.listener().getPlugin(), shown.listener().getClassName())) {
            p.confirmCallBack(e);
            n++;
        }
        return n;
    }

    /** A shown form closed: its close callback reaches the plug-in it names. */
    public int fireClosed(String actionId, Object returnData) {
        CloseCallBack cb = closeCallBacks.remove(actionId);
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, returnData);
        e.setView(this);
        if (cb != null && cb.getPlugin() instanceof ICloseCallBack && !(cb.getPlugin() instanceof IFormPlugin)) {
            ((ICloseCallBack) cb.getPlugin()).closedCallBack(e);
            return 1;
        }
        int n = 0;
        for (IFormPlugin p : targets(cb == null ? null : cb.getPlugin(), cb == null ? null : cb.getClassName())) {
            p.closedCallBack(e);
            n++;
        }
        return n;
    }

    private List<IFormPlugin> targets(Object plugin, String className) {
        List<IFormPlugin> out = new ArrayList<>();
        for (IFormPlugin p : plugins) {
            if ((plugin == null && className == null) || p == plugin || p.getClass().getName().equals(className)) {
                out.add(p);
            }
        }
        return out;
    }

    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        Control control = getControl(key);
        if (control instanceof host.FormHost.ControlEvents
                && ((host.FormHost.ControlEvents) control).fireControlEvent(eventName, eventArgs) >= 0) {
            return;
        }
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.customEvent(e);
        }
    }

    public void fireClientCallBack(String name) {
        ClientCallBackEvent e = new ClientCallBackEvent(this, name);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.clientCallBack(e);
        }
    }

    public void fireTimerElapsed() {
        kd.bos.form.events.TimerElapsedArgs e = new kd.bos.form.events.TimerElapsedArgs(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.timerElapsed(e);
        }
    }

    /**
     * The host's data import (e.g. from an Excel file): the rows, as field to value maps (a base data
     * field as {"number": ...} or {"importprop": "id", "id": ...}), reach initImportData, then each row
     * beforeImportData (which may cancel it); each row left becomes a data entity of the form's entity
     * and is saved. Returns the keys saved.
     */
    public List<Object> fireImport(List<Map<String, Object>> rows) {
        kd.bos.entity.datamodel.events.InitImportDataEventArgs init = new kd.bos.entity.datamodel.events.InitImportDataEventArgs(this, rows);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.initImportData(init);
        }
        List<Object> saved = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            kd.bos.entity.datamodel.events.BeforeImportDataEventArgs before = new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(this, row);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.beforeImportData(before);
            }
            if (before.isCancel()) {
                host.FormHost.journal("view: import row cancelled " + host.FormHost.str(row));
                continue;
            }
            DynamicObject obj = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(getEntityId()));
            for (Map.Entry<String, Object> e : row.entrySet()) {
                obj.set(e.getKey(), importValue(e.getKey(), e.getValue()));
            }
            host.Store.save(obj);
            saved.add(obj.getPkValue());
        }
        return saved;
    }

    private Object importValue(String field, Object value) {
        String type = getFormModel().getFieldTypes().get(field);
        if (type == null || !type.startsWith("basedata:") || !(value instanceof Map)) {
            return value;
        }
        String entity = type.substring("basedata:".length());
        Map<?, ?> ref = (Map<?, ?>) value;
        String prop = ref.get("importprop") == null ? "number" : String.valueOf(ref.get("importprop"));
        List<DynamicObject> found = host.Store.select(entity, new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter(prop, "=", ref.get(prop))}, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }
}
