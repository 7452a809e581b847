/*
 * Edits the bd_shortcuts records as rows of the "entryentity" grid: records are loaded in
 * createdate order and copied into the grid when new data is created, after a search, and after a
 * save or reset. Edits come back from two modal forms through closedCallBack, keyed by the
 * "rownum" value sent out in their custom params. Deleting grid rows only collects their stored
 * ids in the page cache under "shortCutId". saveData inserts rows without a keyid, updates rows
 * with one, then deletes the cached ids and reloads the grid. After a save, or a confirmed reset,
 * the refreshed shortcut settings are pushed to the client.
 */
package kd.bos.shortcut;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.portal.service.IPortalParamService;
import kd.bos.portal.service.impl.PortalParamServiceImpl;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class ShortcutsFormPlugin extends AbstractFormPlugin
  implements SearchEnterListener, RowClickEventListener, CellClickListener
{
  private static final String ROWNUM = "rownum";
  private static final String KEYID = "keyid";
  public static final String SELECT_OPERATE_TYPE = "selectOperateType";

  public void preOpenForm(PreOpenFormEventArgs e)
  {
    super.preOpenForm(e);

    // Runs the shared permission helper on the open event before the form is shown.
    PermCommonUtil.showMesIfUserIsNotAdmin(e);
  }

  public void initialize()
  {
    super.initialize();
    // The toolbar and the button on the operationtype field both report back to this plugin.
    addItemClickListeners(new String[] { "toolbarap" });
    TextEdit textEdit = (TextEdit)getView().getControl("operationtype");
    textEdit.addButtonClickListener(this);
  }

  public void afterCreateNewData(EventObject e) {
    // The changed flag is cleared after the initial fill, so closing without edits skips the
    // confirm in closeTipMessage.
    fillData(loadDataFromDB());
    getView().updateView("entryentity");
    getModel().setDataChanged(false);
  }

  private DynamicObject[] loadDataFromDB() {
    return loadDataFromDB(null);
  }

  private DynamicObject[] loadDataFromDB(QFilter[] qFilters)
  {
    // The field list includes defaultshortcut and defaultkeycode, which resetDBData copies back;
    // the createdate ordering keeps row order the same on every reload.
    return BusinessDataServiceHelper.load("bd_shortcuts", "id,operationnum,type,shortcut,defaultshortcut,opinstructions,keycode,modifier,createdate,modifydate,issystem,operationtype,defaultkeycode,mulilang_type,mulilang_des", qFilters, "createdate");
  }

  /**
   * Appends one grid row per record and never clears the grid first; callers that reload go
   * through refresh, which deletes the entries beforehand. An empty array leaves the grid
   * untouched.
   */
  private void fillData(DynamicObject[] dynamicObjects)
  {
    IDataModel model = getModel();
    if (dynamicObjects.length == 0) {
      return;
    }
    for (int i = 0; i < dynamicObjects.length; i++) {
      DynamicObject object = dynamicObjects[i];

      // The field locking below uses the loop index i as the grid row, which equals newEntryRow
      // only when the grid starts empty.
      int newEntryRow = model.createNewEntryRow("entryentity");
      getModel().beginInit();
      model.setValue("operationnum", object.get("operationnum"), newEntryRow);
      model.setValue("operationtype", object.get("operationtype"), newEntryRow);
      model.setValue("type", object.get("type"), newEntryRow);
      model.setValue("keyid", object.get("id"), newEntryRow);
      model.setValue("mulilang_type", object.get("mulilang_type"), newEntryRow);
      model.setValue("mulilang_des", object.get("mulilang_des"), newEntryRow);

      // When the two values are equal, both branches write the same value.
      if (object.get("shortcut").equals(object.get("defaultshortcut"))) {
        model.setValue("shortcut", object.get("defaultshortcut"), newEntryRow);
      } else {
        model.setValue("shortcut", object.get("shortcut"), newEntryRow);
      }

      if (object.get("modifier") != null) {
        model.setValue("modifier", object.get("modifier"), newEntryRow);
      } else {
        model.setValue("modifier", null, newEntryRow);
      }

      if (object.get("keycode") != null) {
        model.setValue("keycode", object.get("keycode"), newEntryRow);
      }

      model.setValue("opinstructions", object.get("opinstructions"), newEntryRow);
      if (object.get("modifydate") != null)
        model.setValue("modifydate", object.get("modifydate"), newEntryRow);
      else {
        model.setValue("modifydate", null, newEntryRow);
      }
      model.setValue("issystem", object.get("issystem"), newEntryRow);

      // preset rows keep their identifying fields locked
      if ("true".equals(object.get("issystem").toString())) {
        getView().setEnable(Boolean.valueOf(false), i, new String[] { "operationnum" });
        getView().setEnable(Boolean.valueOf(false), i, new String[] { "operationtype" });
        getView().setEnable(Boolean.valueOf(false), i, new String[] { "type" });
        getView().setEnable(Boolean.valueOf(false), i, new String[] { "opinstructions" });
        getView().setEnable(Boolean.valueOf(false), i, new String[] { "mulilang_des" });
        getView().setEnable(Boolean.valueOf(false), i, new String[] { "mulilang_type" });
      }
      getModel().endInit();
    }
  }

  /**
   * Dispatches on the operation key, but only when there is no result or the result succeeded; a
   * failed operation runs none of the follow-up steps.
   */
  public void afterDoOperation(AfterDoOperationEventArgs evt)
  {
    super.afterDoOperation(evt);
    String itemkey = evt.getOperateKey();

    OperationResult opResult = evt.getOperationResult();

    if ((opResult != null) && (!opResult.isSuccess())) {
      return;
    }
    switch (itemkey) {
    // Saving writes the records first and only then pushes the new settings, so the client
    // receives what was just stored.
    case "btn_save":
      saveData();
      updateShortCutSetting();
      break;
    case "btn_reset":
      resetTipMessage();
      break;
    case "btn_close":
      closeTipMessage();
      break;
    case "btn_adadvance":
      showAdvanceSettingForm();
      break;
    }
  }

  /**
   * A click on the shortcut column opens the quick-input form for that row. A click on the
   * operationtype column opens the type picker, but only for rows whose issystem is not "true".
   */
  public void cellClick(CellClickEvent evt)
  {
    Integer row = Integer.valueOf(evt.getRow());
    if ("shortcut".equals(evt.getFieldKey())) {
      DynamicObject dynamicObject = 
        (DynamicObject)getModel().getEntryRowEntity("entryentity", row.intValue());
      FormShowParameter formShowParameter = new FormShowParameter();
      formShowParameter.setFormId("bos_shortcut_quickinput");
      formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

      // The "rownum" param must come back in the return data, so that closedCallBack writes the
      // result to the same row.
      Map<String, Object> params = new HashMap(8);
      params.put("name", dynamicObject.get("shortcut"));
      params.put("info", dynamicObject.get("keycode"));
      params.put("keyid", dynamicObject.get("keyid"));
      params.put("rownum", row);
      formShowParameter.setCustomParams(params);
      formShowParameter.setCloseCallBack(new CloseCallBack(this, "bos_shortcut_quickinput"));
      getView().showForm(formShowParameter);
    } else if ("operationtype".equalsIgnoreCase(evt.getFieldKey())) {
      DynamicObject dynamicObject = 
        (DynamicObject)getModel().getEntryRowEntity("entryentity", row.intValue());
      if (!ObjectUtils.isEmpty(dynamicObject))
      {
        if (!"true".equals(dynamicObject.get("issystem").toString()))
          selectOperateType(row);
      }
    }
  }

  /**
   * Routes the return data by action id. Quick-input results set shortcut and keycode; picker
   * results set the type fields and both language strings.
   */
  public void closedCallBack(ClosedCallBackEvent e)
  {
    super.closedCallBack(e);
    String actionId = e.getActionId();
    Map values = (Map)e.getReturnData();
    if ("bos_shortcut_quickinput".equals(actionId)) try {
        if ((values != null) && (!ObjectUtils.isEmpty(values.get("rownum")))) {
          // The row is parsed from the returned text, so a returned "3" updates grid row 3.
          Integer row = Integer.valueOf(Integer.parseInt(values.get("rownum").toString()));
          getModel().setValue("shortcut", values.get("name").toString(), row.intValue());
          // Keycode is stored as a JSON string. If serialization throws IOException, the error is
          // swallowed, and the shortcut stays set while the keycode keeps its old value.
          if (!ObjectUtils.isEmpty(values.get("info")))
            getModel().setValue("keycode", JSONUtils.toString(values.get("info")), row.intValue());
        }
      }
      catch (IOException e1) {
      } else if (("selectOperateType".equalsIgnoreCase(actionId)) && (values != null)) {
      Integer row = Integer.valueOf(Integer.parseInt(values.get("rownum").toString()));
      // FType fills both operationnum and operationtype, FCode fills opinstructions, and FName
      // fills type.
      getModel().setValue("operationnum", values.get("FType").toString(), row.intValue());
      getModel().setValue("operationtype", values.get("FType").toString(), row.intValue());
      getModel().setValue("opinstructions", values.get("FCode").toString(), row.intValue());
      getModel().setValue("type", values.get("FName").toString(), row.intValue());
      // The name and description maps arrive as JSON strings and are copied entry by entry into
      // LocaleString, one item per language key.
      Map<String,String> o = (Map)SerializationUtils.fromJsonString((String)values.get("operation_types_name_lang"), Map.class);
      LocaleString nameLocaleString = new LocaleString();
      for (Map.Entry<String, String> entry : o.entrySet()) {
        nameLocaleString.setItem(entry.getKey(), entry.getValue());
      }
      Map<String,String> o1 = (Map)SerializationUtils.fromJsonString((String)values.get("operation_types_desc_lang"), Map.class);
      LocaleString descLocaleString = new LocaleString();
      for (Map.Entry<String, String> entry : o1.entrySet()) {
        descLocaleString.setItem(entry.getKey(), entry.getValue());
      }
      getModel().setValue("mulilang_type", nameLocaleString, row.intValue());
      getModel().setValue("mulilang_des", descLocaleString, row.intValue());
    }
  }

  @Deprecated
  public void saveDataToDB()
  {
  }

  /**
   * Checks every row from getInsertRows before writing anything, so an empty operationnum or a
   * repeated pair aborts the whole save. The pair key is operationtype followed directly by
   * operationnum, so type "A" with number "B1" and type "AB" with number "1" both give "AB1" and
   * count as duplicates.
   */
  public void saveData() {
    DynamicObjectCollection entryEntity = 
      getModel().getEntryEntity("entryentity");
    List<DynamicObject> insertRowsList = entryEntity.getInsertRows();

    List<DynamicObject> saveData = new ArrayList(8);
    List<DynamicObject> updateData = new ArrayList(8);

    List<String> typeList = new ArrayList(8);
    for (DynamicObject dynamicObject : insertRowsList) {
      if (StringUtils.isEmpty(dynamicObject.getString("operationnum"))) {
        getView().showTipNotification(ResManager.loadKDString("操作编码不能为空。", "ShortcutsFromPlugin_8", "bos-portal-plugin", new Object[0])); return;
      }
      StringBuilder stringBuilder = new StringBuilder(dynamicObject.getString("operationtype")).append(dynamicObject.getString("operationnum"));
      if (typeList.contains(stringBuilder.toString())) {
        getView().showTipNotification(ResManager.loadKDString("“类型编码”、“操作编码”组合值不可重复。", "ShortcutsFromPlugin_10", "bos-portal-plugin", new Object[0])); return;
      }

      // rows without a stored id are new, the others update existing records
      if (ObjectUtils.isEmpty(dynamicObject.get("keyid")))
        saveData.add(dynamicObject);
      else {
        updateData.add(dynamicObject);
      }
      typeList.add(stringBuilder.toString());
    }

    // New records are saved with the main entity type, while updates save the objects that
    // wrapData loaded.
    MainEntityType mainEntityType = (MainEntityType)MetadataServiceHelper.getDataEntityType("bd_shortcuts");

    if (!ObjectUtils.isEmpty(saveData)) {
      DynamicObject[] data = wrapData(saveData, "1");
      SaveServiceHelper.save(mainEntityType, data);
    }

    if (!ObjectUtils.isEmpty(updateData)) {
      DynamicObject[] data = wrapData(updateData, "2");
      SaveServiceHelper.save(data);
    }

    // Pending deletes from beforeDeleteRow are applied after the inserts and updates, and the
    // cache entry is then removed so the same ids are not deleted twice.
    String ids = (String)getView().getPageCache().get("shortCutId");
    if (!ObjectUtils.isEmpty(ids)) {
      DeleteServiceHelper.delete(mainEntityType, ids.split(","));
      getView().getPageCache().remove("shortCutId");
    }

    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ShortcutsFromPlugin_3", "bos-portal-plugin", new Object[0]));
    // Reloading gives newly inserted rows their keyid, so a later save updates those rows instead
    // of inserting them again.
    refresh(loadDataFromDB());
  }

  /**
   * With optionType "1", a fresh bd_shortcuts object is built per row. With "2", all keyids are
   * loaded in one batch and matched by primary key. Only the editable fields are copied, so
   * issystem, the default values and the dates on the stored record are kept.
   */
  private DynamicObject[] wrapData(List<DynamicObject> dataEntities, String optionType)
  {
    DynamicObject[] data = new DynamicObject[dataEntities.size()];

    Map map = new HashMap(16);
    DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bd_shortcuts");
    if ("2".equals(optionType)) {
      List<Object> pks = new ArrayList(dataEntities.size());
      // The keyids are boxed as Long, and the lookup below also uses Long, so a record is found
      // only when its pk value is a Long.
      dataEntities.forEach(entity -> pks.add(Long.valueOf(entity.getLong("keyid"))));

      DynamicObject[] col = BusinessDataServiceHelper.load(pks.toArray(), dyn.getDynamicObjectType());
      for (DynamicObject dynamicObject : col) {
        map.put(dynamicObject.getPkValue(), dynamicObject);
      }
    }
    for (int i = 0; i < dataEntities.size(); i++) {
      DynamicObject dynamicObject = (DynamicObject)dataEntities.get(i);

      if ("2".equals(optionType)) {
        dyn = (DynamicObject)map.get(Long.valueOf(dynamicObject.getLong("keyid")));
      }
      else {
        dyn = BusinessDataServiceHelper.newDynamicObject("bd_shortcuts");
      }
      dyn.set("operationnum", dynamicObject.get("operationnum"));
      dyn.set("type", dynamicObject.get("type"));
      dyn.set("shortcut", dynamicObject.get("shortcut"));
      dyn.set("opinstructions", dynamicObject.get("opinstructions"));
      dyn.set("keycode", dynamicObject.get("keycode"));

      dyn.set("operationtype", dynamicObject.get("operationtype"));
      dyn.set("mulilang_type", dynamicObject.get("mulilang_type"));
      dyn.set("mulilang_des", dynamicObject.get("mulilang_des"));
      data[i] = dyn;
    }

    return data;
  }

  private void resetTipMessage() {
    getView().showConfirm(ResManager.loadKDString("确定恢复默认吗？", "ShortcutsFromPlugin_1", "bos-portal-plugin", new Object[0]), 
      MessageBoxOptions.OKCancel, 
      new ConfirmCallBackListener("continue_reset", this));
  }

  /**
   * The confirm is shown only when the model reports changes; otherwise the view closes at once.
   */
  private void closeTipMessage() {
    if (getModel().getDataChanged()) {
      getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "ShortcutsFromPlugin_2", "bos-portal-plugin", new Object[0]), 
        MessageBoxOptions.YesNo, 
        new ConfirmCallBackListener("continue_close", this));
    }
    else
      getView().close();
  }

  private void showAdvanceSettingForm()
  {
    FormShowParameter ShowParameter = new FormShowParameter();
    ShowParameter.setFormId("bos_advancesetting");
    ShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    getView().showForm(ShowParameter);
  }

  /**
   * Only preset rows (issystem = 1) are reset: each row whose shortcut differs from its default
   * gets its shortcut and keycode back from defaultshortcut and defaultkeycode. A save happens
   * only when at least one row changed. In that case, pending deletes are dropped and the grid is
   * reloaded, which discards unsaved edits. The success notification is shown either way.
   */
  private void resetDBData() {
    QFilter[] qFilters = { new QFilter("issystem", "=", "1") };
    DynamicObject[] dynamicObjects = loadDataFromDB(qFilters);
    boolean flag = false;
    for (DynamicObject dynamicObject : dynamicObjects) {
      if (!dynamicObject.get("shortcut").equals(dynamicObject.get("defaultshortcut"))) {
        dynamicObject.set("shortcut", dynamicObject.get("defaultshortcut"));
        dynamicObject.set("keycode", dynamicObject.get("defaultkeycode"));
        flag = true;
      }
    }
    if (flag) {
      SaveServiceHelper.save(dynamicObjects);
      getView().getPageCache().remove("shortCutId");
      refresh(loadDataFromDB());
    }
    getView().showSuccessNotification(ResManager.loadKDString("恢复默认数据成功。", "ShortcutsFromPlugin_4", "bos-portal-plugin", new Object[0]));
  }

  /**
   * Each callback id acts only on a Yes result. A confirmed reset also pushes the restored
   * settings to the client.
   */
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    String callBackId = messageBoxClosedEvent.getCallBackId();
    if (("continue_reset".equals(callBackId)) && (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes)) {
      resetDBData();
      updateShortCutSetting();
    }
    if (("continue_close".equals(callBackId)) && (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes)) {
      getView().close();
    }

    if (("continue_del".equals(callBackId)) && (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes));
  }

  public void registerListener(EventObject e)
  {
    Search searchap = (Search)getControl("searchap");
    searchap.addEnterListener(this);
    // The grid reports both row clicks, which are cached in entryRowClick, and cell clicks, which
    // open the edit forms in cellClick.
    EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
    entryGrid.addRowClickListener(this);
    entryGrid.addCellClickListener(this);
  }

  /**
   * Matches the text with ftlike against operationnum, shortcut or opinstructions, combined with
   * OR, and replaces the grid contents with the matches. A null text leaves the grid unchanged.
   */
  public void search(SearchEnterEvent search) {
    String searchText = search.getText();
    if (searchText == null) {
      return;
    }

    QFilter qFilter1 = new QFilter("operationnum", "ftlike", searchText);
    QFilter qFilter2 = new QFilter("shortcut", "ftlike", searchText);
    QFilter qFilter3 = new QFilter("opinstructions", "ftlike", searchText);

    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_shortcuts", "id,operationnum,type,shortcut,defaultshortcut,opinstructions,keycode,modifier,createdate,modifydate,issystem,operationtype,defaultkeycode,mulilang_type,mulilang_des", new QFilter[] { qFilter1
      .or(qFilter2)
      .or(qFilter3) }, "createdate");
    refresh(dynamicObjects);
  }

  public List<String> getSearchList(SearchEnterEvent evt) {
    return null;
  }

  public List<Object> getComPlexSearchList(SearchEnterEvent evt) {
    return null;
  }

  public void cellDoubleClick(CellClickEvent paramCellClickEvent)
  {
  }

  public void entryRowClick(RowClickEvent evt)
  {
    EntryGrid entryGrid = (EntryGrid)evt.getSource();
    if ("entryentity".equals(entryGrid.getKey())) {
      Integer row = Integer.valueOf(evt.getRow());
      // The clicked row index is kept in the page cache under "selectRow" as text.
      getView().getPageCache().put("selectRow", row.toString());
    }
  }

  private void selectOperateType(Integer row) {
    FormShowParameter parameter = new FormShowParameter();
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setFormId("bos_operationtypeselect");
    // The "selectOperateType" action id routes the picker's return to the matching branch of
    // closedCallBack.
    parameter.setCloseCallBack(new CloseCallBack(this, "selectOperateType"));
    Map params = new HashMap(8);
    params.put("rownum", row);
    parameter.setCustomParams(params);
    getView().showForm(parameter);
  }

  /**
   * Clearing the grid first keeps fillData's row indexes aligned with the new rows. Resetting the
   * changed flag treats the reloaded data as unmodified.
   */
  private void refresh(DynamicObject[] dynamicObjects) {
    getModel().deleteEntryData("entryentity");
    fillData(dynamicObjects);
    getView().updateView("entryentity");
    getModel().setDataChanged(false);
  }

  /**
   * Grid rows are removed right away, but stored records are removed only by the next saveData.
   */
  public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    int[] row = e.getRowIndexs();
    // With no selected rows, a tip is shown and the deletion is not cancelled.
    if ((row == null) || (row.length < 1)) {
      e.setCancel(false);
      getView().showTipNotification(ResManager.loadKDString("请选择待删除的数据。", "ShortcutsFromPlugin_7", "bos-portal-plugin", new Object[0])); return;
    }

    StringBuilder ids = new StringBuilder();
    // New ids are appended to any ids already pending, so a cache value "101" plus rows with
    // keyids 102 and 103 becomes "101,102,103".
    if (!ObjectUtils.isEmpty(getView().getPageCache().get("shortCutId")))
      ids.append(getView().getPageCache().get("shortCutId"));
    for (int selectRow : row) {
      DynamicObject dynamicObject = (DynamicObject)getModel().getEntryRowEntity("entryentity", selectRow);
      if ((!ObjectUtils.isEmpty(dynamicObject)) && 
        (!ObjectUtils.isEmpty(dynamicObject.get("keyid")))) {
        Object id = dynamicObject.get("keyid");
        // One preset row cancels the whole deletion, and ids collected earlier in this call are
        // not stored because the method returns before the cache write.
        if ("true".equals(dynamicObject.getString("issystem"))) {
          getView().showTipNotification(ResManager.loadKDString("预设数据不允许删除。", "ShortcutsFromPlugin_5", "bos-portal-plugin", new Object[0]));
          e.setCancel(true);
          return;
        }

        // collect ids of stored rows; they are deleted from the database on save
        if (ids.length() > 0)
          ids.append(",");
        ids.append(id);
      }
    }
    if (ids.length() > 0)
      getView().getPageCache().put("shortCutId", ids.toString());
  }

  /**
   * Loads the shortcut base data through the portal parameter service and sends its "btnSetting"
   * entry to the client as the "updateShortCutSetting" action; nothing is sent when the result is
   * null.
   */
  private void updateShortCutSetting()
  {
    IPortalParamService portalParamService = new PortalParamServiceImpl();
    IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
    Map result = portalParamService.loadShortcutsBasedata();
    if (null != result)
      proxy.addAction("updateShortCutSetting", result.get("btnSetting"));
  }
}
