// Stand-in for the host platform: a list view (also a tree list view). Its rows are the store's rows
// of the bill form id that pass the filters of setFilter (and of the focused tree node); its
// selection comes from the runner.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.list.plugin.ITreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * Rows come from the in-memory store and each query and operation is passed to record as text,
 * where the platform list reads its database and renders in the client. refresh runs setFilter and
 * then beforeCreateListDataProvider on the plug-ins before filling the bill list. The fire methods
 * play user actions that the platform would receive from the client.
 */
public class ListView extends FormView implements ITreeListView {
    public static final String BILLLIST = "billlistap";
    private final TreeModel treeModel = new TreeModel();
    private final List<QFilter> treeFilters = new ArrayList<>();

    public ListView(ListShowParameter parameter, String label) {
        super(parameter, label);
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) parameter;
    }

    public String getBillFormId() {
        ListShowParameter p = listParameter();
        return p.getBillFormId() != null ? p.getBillFormId() : p.getFormId();
    }

    /** The bill's entity; an F7 list (the form "bos_listf7") answers with its own form id. */
    @Override
    public String getEntityId() {
        return "bos_listf7".equals(parameter.getFormId()) ? parameter.getFormId() : getBillFormId();
    }

    public BillList getBillList() {
        BillList list = getControl(BILLLIST);
        list.setEntityId(getBillFormId());
        return list;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return getBillList().getFocusRowPkId();
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    protected void afterListeners() {
        // the list's main toolbar reports its item clicks to every list plug-in
        Control toolbar = getControl("toolbarap");
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof IListPlugin && p instanceof kd.bos.form.control.events.ItemClickListener
                    && !toolbar.getItemClickListeners().contains(p)) {
                toolbar.addItemClickListener((kd.bos.form.control.events.ItemClickListener) p);
            }
        }
        EventObject e = new EventObject(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof ITreeListPlugin) {
                ((ITreeListPlugin) p).initializeTree(e);
                ((ITreeListPlugin) p).initTreeToolbar(e);
            }
        }
    }

    @Override
    protected void afterBind() {
        refresh();
    }

    /** Queries the rows: setFilter on the plug-ins, then the data provider they may replace. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        ListShowParameter p = listParameter();
        filters.addAll(p.getListFilterParameter().getQFilters());
        if (p.getListFilterParameter().getFilter() != null) {
            filters.add(p.getListFilterParameter().getFilter());
        }
        filters.addAll(treeFilters);
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).setFilter(e);
            }
        }
        filters.addAll(e.getCustomQFilters());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).beforeCreateListDataProvider(args);
            }
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(getBillFormId());
        provider.setQFilters(filters);
        provider.setOrderByExpr(e.getOrderBy() != null ? e.getOrderBy() : p.getListFilterParameter().getOrderBy());
        // Asks for every matching row at once (start 0 and limit 0 mean no limit in this stub's
        // provider), where the platform list loads one page at a time.
        List<DynamicObject> rows = new ArrayList<>(provider.getData(0, 0));
        BillList list = getBillList();
        list.setRows(rows);
        List<Object> pks = new ArrayList<>();
        rows.forEach(r -> pks.add(r.getPkValue()));
        record("list rows of " + getBillFormId() + (filters.isEmpty() ? "" : " where " + filters) + ": " + pks);
    }

    /**
     * The user opens the F7 list of a field in the filter panel: filterContainerBeforeF7Select; returns
     * the custom parameters and filters the plug-ins gave the F7 list.
     */
    public String fireFilterContainerBeforeF7Select(String fieldName) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent e = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(getControl(fieldName));
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).filterContainerBeforeF7Select(e);
            }
        }
        return "F7 list of " + fieldName + " customParams " + str(e.getCustomParams()) + (e.getQfilters().isEmpty() ? "" : " filters " + e.getQfilters());
    }

    /** The user selects rows by key. */
    public void fireSelect(List<Object> pks) {
        getBillList().select(pks);
    }

    /** A click (or double click) on the list row of this index; a double click opens the bill. */
    public int fireListRowClick(int row, boolean doubleClick) {
        BillList list = getBillList();
        List<DynamicObject> rows = list.getRows();
        if (row < 0 || row >= rows.size()) {
            throw new IllegalArgumentException("the list has no row " + row);
        }
        List<Object> pk = new ArrayList<>();
        pk.add(rows.get(row).getPkValue());
        list.select(pk);
        ListRowClickEvent e = new ListRowClickEvent(list, row, list.getCurrentSelectedRowInfo());
        int n = 0;
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof IListPlugin) {
                if (doubleClick) {
                    ((IListPlugin) p).listRowDoubleClick(e);
                } else {
                    ((IListPlugin) p).listRowClick(e);
                }
                n++;
            }
        }
        if (doubleClick) {
            showBill(rows.get(row).getPkValue(), OperationStatus.EDIT);
        }
        return n;
    }

    /** A click on a hyperlink cell; unless a plug-in cancels, the bill of the row opens. */
    public void fireHyperLinkClick(int row, String fieldName) {
        BillList list = getBillList();
        List<DynamicObject> rows = list.getRows();
        List<Object> pk = new ArrayList<>();
        pk.add(rows.get(row).getPkValue());
        list.select(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName, row));
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            showBill(rows.get(row).getPkValue(), OperationStatus.EDIT);
        }
    }

    /** Opens the bill of a row (or a new one): beforeShowBill may cancel. */
    public void showBill(Object pk, OperationStatus status) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pk);
        bill.setStatus(status);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).beforeShowBill(e);
            }
        }
        if (!e.isCancel()) {
            showForm(bill);
        }
    }

    /** A click on a tree node: the node's filter (buildTreeListFilter) narrows the list. */
    public void fireTreeNodeClick(Object nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, nodeId);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof kd.bos.form.control.events.TreeNodeClickListener) {
                ((kd.bos.form.control.events.TreeNodeClickListener) p).treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(this, null, nodeId));
            }
            if (p instanceof ITreeListPlugin) {
                ((ITreeListPlugin) p).buildTreeListFilter(e);
            }
        }
        treeFilters.clear();
        treeFilters.addAll(e.getQFilters());
        refresh();
    }

    /** The tree asks for the children of a node. */
    public List<TreeNode> fireRefreshNode(Object nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof ITreeListPlugin) {
                ((ITreeListPlugin) p).refreshNode(e);
            }
        }
        return e.getChildNodes();
    }

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return new ListSelectedRowCollection(getSelectedRows());
    }

    /** A list's delete, enable and disable work on the selected rows, through the entity's operation plug-ins; "new" and "modify" open the bill; "refresh" queries again. */
    @Override
    protected OperationResult doOperation(String operateKey, String opType, ListSelectedRowCollection selected) {
        OperationResult result = new OperationResult();
        if ("delete".equals(opType)) {
            List<Object> pks = new ArrayList<>();
            List<DynamicObject> rows = new ArrayList<>();
            for (ListSelectedRow r : selected) {
                pks.add(r.getPrimaryKeyValue());
                DynamicObject row = host.Store.byPk(getBillFormId(), r.getPrimaryKeyValue());
                if (row != null) {
                    rows.add(row);
                }
            }
            host.OperationRunner.runConfigured(getBillFormId(), "delete", rows.toArray(new DynamicObject[0])).forEach(e -> record("operation delete: " + e));
            result.getSuccessPkIds().addAll(pks);
            // the deleted rows leave the list: its plug-ins hear afterDeleteRow while they are still selected
            int[] rowIndexes = new int[selected.size()];
            for (int i = 0; i < rowIndexes.length; i++) {
                rowIndexes[i] = selected.get(i).getRowKey();
            }
            kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs deleted =
                    new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(BILLLIST, rowIndexes);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.afterDeleteRow(deleted);
            }
            refresh();
        } else if ("enable".equals(opType) || "disable".equals(opType)) {
            for (ListSelectedRow r : selected) {
                DynamicObject row = host.Store.byPk(getBillFormId(), r.getPrimaryKeyValue());
                if (row != null) {
                    row.set("enable", "enable".equals(opType) ? "1" : "0");
                    host.OperationRunner.runConfigured(getBillFormId(), opType, new DynamicObject[]{row}).forEach(e -> record("operation " + opType + ": " + e));
                    result.getSuccessPkIds().add(r.getPrimaryKeyValue());
                }
            }
            refresh();
        } else if ("new".equals(operateKey) || "addnew".equals(opType)) {
            showBill(null, OperationStatus.ADDNEW);
        } else if ("modify".equals(operateKey) || "modify".equals(opType)) {
            showBill(getFocusRowPkId(), OperationStatus.EDIT);
        } else if ("refresh".equals(operateKey) || "refresh".equals(opType)) {
            refresh();
        } else {
            // Any other operation does nothing here but report each selected key as a success,
            // where the platform runs that operation's own service.
            for (ListSelectedRow r : selected) {
                result.getSuccessPkIds().add(r.getPrimaryKeyValue());
            }
        }
        return result;
    }

    /** The tree of a tree list. */
    static class TreeModel implements ITreeModel {
        private TreeNode root;
        private Object currentNodeId;

        public TreeNode getRoot() {
            return root;
        }

        public void setRoot(TreeNode root) {
            this.root = root;
        }

        /** The root node of a tree list has the host's fixed root id. */
        public TreeNode createRootNode() {
            TreeNode node = new TreeNode();
            node.setParentid("");
            node.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
            node.setText("root");
            return node;
        }

        public void setCurrentNodeId(Object nodeId) {
            this.currentNodeId = nodeId;
        }
    }

    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return super.getFormShowParameter();
    }
}
