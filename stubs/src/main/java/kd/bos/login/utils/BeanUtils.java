// Stand-in for the host platform: named beans; a bean name is its class name, created with its no-argument
// constructor.
package kd.bos.login.utils;

public class BeanUtils {
    public static Object getBean(String name) {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no bean " + name, e);
        }
    }
}
