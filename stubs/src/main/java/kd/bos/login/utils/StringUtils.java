// Stand-in for the host platform: the login module's string helpers.
package kd.bos.login.utils;

public class StringUtils extends kd.bos.util.StringUtils {
}
