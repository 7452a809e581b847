// Stand-in for the host platform: permission constants.
package kd.bos.permission.constant;

public class PermApiConst {
    /** The admin group entry of the three-role strategy's system administrator. */
    public static final Long THREE_STRATEGY_1_ADMIN_ENTRYID = 1L;
}
