// Stand-in for the host platform: tenant system properties, read from Java system properties of the same key.
package kd.bos.login.utils;

public class SystemPropertyUtils extends kd.bos.session.SystemPropertyUtils {
}
