// Stand-in for the host platform: kinds of confirmation box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
