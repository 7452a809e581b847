// Stand-in for the host platform: the actions a view queues for the client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    void setFieldProperty(String key, String property, Object value);
}
