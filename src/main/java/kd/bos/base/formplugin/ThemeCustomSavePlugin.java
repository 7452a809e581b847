/*
 * Runs as a save operation plugin at the start of the operation transaction for themes and keeps
 * the default flag on a single theme code. Under the distributed lock portal_theme_save_lock, it
 * reads only the first data entity. When that entity's isdefault is true, it clears FISDEFAULT on
 * every theme row with a different code. Any exception is logged and rethrown unchecked so the
 * operation fails, and the lock is released in finally.
 */
package kd.bos.base.formplugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThemeCustomSavePlugin extends AbstractOperationServicePlugIn {

    private static final String KEY_HIDE_JSON_KEY = "content";
    private static final String KEY_COLOR_KEY = "color";
    private static final String KEY_JSON_KEY = "jsonedit";
    private static final String KEY_MAINBAR = "toolbarap";
    private static final String BTN_SAVE = "bar_save";
    private static final String KEY_ISDEFAULT_KEY = "isdefault";
    private static final String KEY_ENABLE_KEY = "enable";
    private static final String TBL_NAME = "T_BAS_UITheme";
    private static final String KEY_NUMBER_KEY = "number";
    private static final String KEY_THEME_TYPE ="ispreset";
    private static final Log logger = LogFactory.getLog(ThemeCustomSavePlugin.class);

    /**
     * The lock serialises concurrent theme saves, so two themes marked default at the same moment
     * cannot each leave the other flagged.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DLock lock = null;
        try {
            lock = DLock.create("portal_theme_save_lock");
            lock.lock();

            if (e.getDataEntities() != null && e.getDataEntities().length > 0) {
                DynamicObject entity = e.getDataEntities()[0];

                Object hideJsonValue = entity.get(KEY_HIDE_JSON_KEY);
                boolean isThemeType = Boolean.parseBoolean(String.valueOf(entity.get(KEY_THEME_TYPE)));
                Object isDefault = entity.get(KEY_ISDEFAULT_KEY);
                Object number = entity.get(KEY_NUMBER_KEY);
                // 当前主题设为默认时，取消其他主题的默认标识
                if (StringUtils.isNotBlank(isDefault) && Boolean.parseBoolean(isDefault.toString())) {
                    updateIsNoDefault(number);
                }
            }
        } catch (Exception exception) {
            logger.error("主题内容保存失败:", exception);
            throw exception instanceof RuntimeException ? (RuntimeException) exception : new RuntimeException(exception);
        } finally {
            if (lock != null)
                lock.unlock();
        }
    }

    /**
     * Sets FISDEFAULT to 0 on every row whose FNUMBER differs from the given code. For example,
     * saving T2 as default clears the flag on T1 and T3 and leaves T2's rows as they are.
     */
    private void updateIsNoDefault(Object number) {
        List<SqlParameter> params = new ArrayList<>();
        params.add(new SqlParameter("FNUMBER",Types.CHAR,number));
        String strSQL = "update "+TBL_NAME+" set FISDEFAULT = 0 where FNUMBER !=?";
        DB.update(DBRoute.base, strSQL, params.toArray(new SqlParameter[params.size()]));
    }
}
