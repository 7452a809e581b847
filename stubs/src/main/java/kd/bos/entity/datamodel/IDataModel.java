// Stand-in for the host platform: a form's data model, holding one data entity and its entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByNumber(String key, String number);

    void setItemValueByNumber(String key, String number, int row);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    void createNewData();

    void createNewData(DynamicObject data);

    void load(Object pk);

    void updateCache();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    int insertEntryRow(String entryKey, int row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void clearNoDataRow();

    void addDataModelChangeListener(IDataModelChangeListener listener);
}
