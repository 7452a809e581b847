// Stand-in for the host platform: hears a base data field about to open its F7 list.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
