// Stand-in for the host platform: administrator types as stored in "perm_admin".admintype.
package kd.bos.permission.model;

public class AdminType {
    public static final String Administrator = "1";
}
