// Stand-in for the host platform: form configurations, read from the store entity "host_formconfig"
// (one row per form: number, caption, entitytype, ...). A form with no row gets an empty configuration.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        java.util.List<DynamicObject> rows = host.Store.select("host_formconfig", new QFilter[] {new QFilter("number", "=", formId)}, null, 1);
        return new FormConfig(formId, rows.isEmpty() ? null : rows.get(0));
    }

    public static FormConfig getListFormConfig(String entityId) {
        return getFormConfig(entityId);
    }
}
