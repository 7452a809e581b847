// Stand-in for the host platform: hears a base data field binding its value and filtering its list.
package kd.bos.form.field.events;

public interface BasedataEditListener {
    default void afterBindingData(AfterBindingDataEvent evt) {
    }
}
