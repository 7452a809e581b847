// Stand-in for the host platform: a QR code.
package kd.bos.form.control;

public class QRCode extends Control {
    public void setUrl(String url) {
        record("setUrl(" + str(url) + ")");
    }
}
