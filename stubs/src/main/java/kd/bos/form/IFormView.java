// Stand-in for the host platform: a form view.
package kd.bos.form;

public interface IFormView {
    <T> T getService(Class<T> type);
}
