// Stand-in for the host platform: a multi-select base data field editor.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
