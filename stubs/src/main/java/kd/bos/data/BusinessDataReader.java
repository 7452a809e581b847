// Stand-in for the host platform: fills in the referenced data entities of data entities. A property
// refers to the entity the open forms declare for it (the runner's field type "basedata:ENTITY", or a
// base data control of that key), as the host reads it from the form's metadata; its value, a key, is
// replaced by the stored data entity (or one holding only the key when the store has none).
package kd.bos.data;

import java.util.ArrayList;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

public class BusinessDataReader {

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object o : dataEntities) {
            DynamicObject row = (DynamicObject) o;
            for (String key : new ArrayList<>(row.getValues().keySet())) {
                Object value = row.getValues().get(key);
                if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
                    continue;
                }
                String entity = refEntity(key);
                if (entity == null) {
                    continue;
                }
                DynamicObject ref = Store.byPk(entity, value);
                if (ref == null) {
                    ref = new DynamicObject(new DynamicObjectType(entity));
                    ref.setPkValue(value);
                }
                row.getValues().put(key, ref);
            }
        }
    }

    private static String refEntity(String key) {
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            if (!(v instanceof FormView)) {
                continue;
            }
            FormView view = (FormView) v;
            String fieldType = view.getFormModel().getFieldTypes().get(key);
            if (fieldType != null && fieldType.startsWith("basedata:")) {
                return fieldType.substring("basedata:".length());
            }
            Control control = view.findControl(key);
            if (control instanceof BasedataEdit && ((BasedataEdit) control).getBaseEntityId() != null) {
                return ((BasedataEdit) control).getBaseEntityId();
            }
            String spec = view.getControlTypes().get(key);
            if (spec != null && spec.contains(":")) {
                return spec.substring(spec.indexOf(':') + 1);
            }
        }
        return null;
    }
}
