// Stand-in for the host platform: an image; in the host an image is a button, so a click on it
// reaches a plug-in's click listener as a Button's.
package kd.bos.form.control;

public class Image extends Button {
    private String url;

    public void setUrl(String url) {
        this.url = url;
        record("setUrl(" + str(url) + ")");
    }
}
