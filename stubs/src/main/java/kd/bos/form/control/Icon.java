// Stand-in for the host platform: an icon.
package kd.bos.form.control;

public class Icon extends Control {
    public void setIconKey(String iconKey) {
        record("setIconKey(" + str(iconKey) + ")");
    }
}
