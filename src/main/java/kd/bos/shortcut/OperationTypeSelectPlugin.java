/*
 * Shows every operation type in an entry grid and returns the chosen one to the calling form.
 * afterCreateNewData sorts the types by sequence, fills one row per type and stores both language
 * maps as JSON in the page cache. Clicking btnok or double-clicking a row calls
 * returnDataToParent. That method reads the focused row, adds the cached language texts through
 * getMultiLang, returns the map and closes. Selection therefore depends on creation having filled
 * the cache first.
 */
package kd.bos.shortcut;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.portal.util.SerializationUtils;

public class OperationTypeSelectPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {
    private static final String KEY_ENTRY = "entryentity";
    private static final String KEY_SEQ = "fid";
    private static final String KEY_OP_TYPE_ID = "ftype";
    private static final String KEY_NAME = "fname";
    private static final String KEY_DESC = "fcode";
    private static final String ROWNUM = "rownum";

    private static final String[] entityOpParams = new String[]{"fvalidruledes", "fservice", "fserviceplugin", "fservicedesc"};

    /**
     * These two key strings serve twice: as map keys inside the cached JSON and as keys in the map
     * returned to the parent.
     */
    protected static final String OPERATION_TYPES_NAME_LANG = "operation_types_name_lang";
    protected static final String OPERATION_TYPES_DESC_LANG = "operation_types_desc_lang";
    /**
     * Page-cache key written in afterCreateNewData and read back in getMultiLang.
     */
    private static final String OPERATION_TYPES_LANG = "operation_types_lang";

    public void initialize() {
        Button btn = (Button)this.getView().getControl("btnok");
        btn.addClickListener(this);

        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("EntryEntity");
        entryGrid.addRowClickListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        OperationTypes opTypes = OperationTypeLoader.loadAll();
        // Sorting by seq fixes the row order; types with seq 3, 1, 2 fill rows 0, 1, 2 with seq 1,
        // 2, 3.
        opTypes.getOpTypes().sort(new Comparator<OperationType>() {
            public int compare(OperationType o1, OperationType o2) {
                return Long.compare(o1.getSeq(), o2.getSeq());
            }
        });
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // Only adds rows and never removes them; with 2 existing rows and 5 types, 3 rows are
        // created, while surplus rows keep their values.
        if (rowCount < opTypes.getOpTypes().size()) {
            this.getModel().batchCreateNewEntryRow("entryentity", opTypes.getOpTypes().size() - rowCount);
        }

        Map<String, Map<Long, LocaleString>> values = new HashMap(2);
        Map<Long, LocaleString> langNameMap = new HashMap(opTypes.getOpTypes().size());
        Map<Long, LocaleString> langDescMap = new HashMap(opTypes.getOpTypes().size());

        for(int i = 0; i < opTypes.getOpTypes().size(); ++i) {
            OperationType opType = (OperationType)opTypes.getOpTypes().get(i);
            // Row i gets the i-th sorted type, and its seq is stored in fid because seq is also
            // the key of both language maps.
            this.getModel().setValue("fid", opType.getSeq(), i);
            this.getModel().setValue("ftype", opType.getId(), i);
            this.getModel().setValue("fname", opType.getName().toString(), i);
            // A type without a description shows its name here; a type named Save with a null
            // description gets fcode Save, and langDescMap falls back to the name the same way.
            this.getModel().setValue("fcode", opType.getDesc() == null ? opType.getName().toString() : opType.getDesc().toString(), i);
            langNameMap.put(opType.getSeq(), opType.getName());
            langDescMap.put(opType.getSeq(), opType.getDesc() == null ? opType.getName() : opType.getDesc());
        }

        values.put("operation_types_name_lang", langNameMap);
        values.put("operation_types_desc_lang", langDescMap);
        this.getPageCache().putBigObject("operation_types_lang", SerializationUtils.toJsonString(values));

        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The caller's rownum is copied to a header field so returnDataToParent can echo it back.
        Object params = fsp.getCustomParams();
        if (params != null) {
            Map<String, Object> map = (Map)params;
            this.getModel().setValue("rownum", map.get("rownum"));
        }
    }

    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (key.equalsIgnoreCase("btnok")) {
            this.returnDataToParent();
        }

    }

    private void returnDataToParent() {
        AbstractGrid grid = (AbstractGrid)this.getView().getControl("entryentity");
        // A negative focus row counts as no selection and produces a tip instead of a result.
        int rowKey = grid.getEntryState().getFocusRow();
        IDataModel model = this.getModel();
        if (rowKey >= 0) {
            Map<String, Object> op = new HashMap();
            // Result keys use the capitalised spellings FCode, FName and FType, not the grid field
            // keys, so the parent must read those names.
            op.put("FCode", model.getValue("fcode", rowKey));
            op.put("FName", model.getValue("fname", rowKey));
            op.put("FType", model.getValue("ftype", rowKey));
            op.put("rownum", this.getModel().getValue("rownum"));
            this.getMultiLang(model, op);
            this.getView().returnDataToParent(op);
            this.getView().close();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作", "OperationTypeSelectPlugin_0", "bos-designer-plugin", new Object[0]));
        }

    }

    private void getMultiLang(IDataModel model, Map<String, Object> op) {
        String bigObject = this.getPageCache().getBigObject("operation_types_lang");
        // The JSON round trip returns plain maps, so each LocaleString comes back as a map of
        // language to text before being serialized again for the parent.
        Map<String, Map<String, Map<String, String>>> mapValue = (Map)SerializationUtils.fromJsonString(bigObject, Map.class);
        Map<String, Map<String, String>> descMapValue = (Map)mapValue.get("operation_types_desc_lang");
        Map<String, Map<String, String>> nameMapValue = (Map)mapValue.get("operation_types_name_lang");
        Map<String, String> descMap = (Map)descMapValue.get(model.getValue("fid"));
        Map<String, String> nameMap = (Map)nameMapValue.get(model.getValue("fid"));
        op.put("operation_types_desc_lang", SerializationUtils.toJsonString(descMap));
        op.put("operation_types_name_lang", SerializationUtils.toJsonString(nameMap));
    }

    public void entryRowDoubleClick(RowClickEvent evt) {
        // returnDataToParent already closes the view when a row is focused. When no row is focused
        // it only shows the tip, and this line still closes the form.
        this.returnDataToParent();
        this.getView().close();
    }
}
