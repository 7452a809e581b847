// Stand-in for the host platform: hears the model's changes (values, entry rows, import).
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    default void initImportData(InitImportDataEventArgs e) {
    }

    default void beforeImportData(BeforeImportDataEventArgs e) {
    }
}
