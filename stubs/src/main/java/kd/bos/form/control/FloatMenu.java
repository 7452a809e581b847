// Stand-in for the host platform: a floating menu; item clicks reach its item click listeners.
package kd.bos.form.control;

public class FloatMenu extends Control {
}
