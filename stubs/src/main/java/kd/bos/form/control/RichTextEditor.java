// Stand-in for the host platform: a rich text editor.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    @Override
    public void input(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("setText(" + str(text) + ")");
    }
}
