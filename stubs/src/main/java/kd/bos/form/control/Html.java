// Stand-in for the host platform: an HTML panel.
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        record("setConent(" + str(content) + ")");
    }
}
