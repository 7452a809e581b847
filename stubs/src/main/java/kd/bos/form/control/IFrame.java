// Stand-in for the host platform: an embedded page.
package kd.bos.form.control;

public class IFrame extends Control {
    public void setSrc(String src) {
        record("setSrc(" + str(src) + ")");
    }
}
