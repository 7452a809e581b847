/*
 * Drives the shortcut form plugins through scripted user steps on seeded data, then checks the
 * view calls they print and the rows left in the store. On the shortcuts form, saving must write a
 * newly picked row and delete a removed one, preset rows must stay locked, and a repeated type and
 * code pair must be refused. The operation picker must return the focused row. The advanced
 * settings form must read its text flags and save the user's record, both when opened directly and
 * when opened from the shortcuts form.
 */
package kd.bos.shortcut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class ShortcutFormsTest extends HostTestSupport {

    /**
     * Row 11 is a preset (system) shortcut and row 13 a custom one. User 1's advanced setting
     * stores its flags as text. The two operation types feed the picker.
     */
    private static final String SEED = """
        {"perm_admin": [{"user": 1, "admintype": "1"}],
         "bd_shortcuts": [
           {"id": 11, "operationnum": "save", "operationtype": "save", "type": "保存", "shortcut": "Ctrl+S", "defaultshortcut": "Ctrl+S",
            "keycode": "{\\"key\\":83}", "createdate": "2024-01-01 10:00:00", "issystem": true},
           {"id": 13, "operationnum": "mycopy", "operationtype": "copy", "type": "复制", "shortcut": "Alt+C", "defaultshortcut": "",
            "keycode": "{\\"key\\":67}", "createdate": "2024-01-03 10:00:00", "issystem": false}],
         "bd_advancesetting": [{"id": 21, "user": 1, "nextfield": "true", "nextfieldentry": "false", "autotonext": "yes", "autoaddentry": "false"}],
         "host_operationtype": [{"id": "save", "seq": 2, "name": {"zh_CN": "保存"}}, {"id": "audit", "seq": 1, "name": {"zh_CN": "审核"}, "desc": {"zh_CN": "审核单据"}}]}
        """;

    /**
     * Returns every stored shortcut row whose operationnum equals the argument.
     */
    private static List<DynamicObject> shortcuts(String operationnum) {
        return Store.select("bd_shortcuts", new QFilter[] {new QFilter("operationnum", "=", operationnum)}, null, 0);
    }

    @Test
    void saveWritesThePickedNewRowAndDeletesTheRemovedOne() throws Exception {
        // Steps: add a third row at index 2, open the type picker on it, and return audit for row
        // 2. Then set the row's key, delete row 1 (custom row 13) and save.
        String out = Runner.exec("form", ShortcutsFormPlugin.class.getName(), "--form", "bos_shortcuts", "--user", "1",
                "--data", file(".json", SEED), "open", "addrow entryentity", "cell entryentity 2 operationtype",
                "closed selectOperateType {\"rownum\":2,\"FType\":\"audit\",\"FCode\":\"审核单据\",\"FName\":\"审核\","
                        + "\"operation_types_name_lang\":\"{\\\"zh_CN\\\":\\\"审核\\\"}\",\"operation_types_desc_lang\":\"{\\\"zh_CN\\\":\\\"审核单据\\\"}\"}",
                "set shortcut@2 Ctrl+U", "delrow entryentity 1", "op btn_save");
        assertTrue(out.contains("showForm FormShowParameter{formId=bos_operationtypeselect"), out);
        assertTrue(out.contains("showSuccessNotification(\"保存成功。\")"), out);
        assertTrue(out.contains("client action updateShortCutSetting"), out);
        // The picked row must be stored with its key and the localized type name passed back by
        // the picker, while preset row 11 survives the save.
        DynamicObject audit = shortcuts("audit").get(0);
        assertEquals("Ctrl+U", audit.getString("shortcut"));
        assertEquals("审核", audit.getLocaleString("mulilang_type").getLocaleValue());
        assertTrue(shortcuts("mycopy").isEmpty());
        assertNotNull(Store.byPk("bd_shortcuts", 11));
    }

    @Test
    void presetRowIsLockedAndCannotBeDeletedOrRetyped() throws Exception {
        // Opening the type cell of preset row 0 must not open the picker, and deleting that row is
        // refused with a tip, so row 11 stays stored.
        String out = Runner.exec("form", ShortcutsFormPlugin.class.getName(), "--form", "bos_shortcuts", "--user", "1",
                "--data", file(".json", SEED), "open", "cell entryentity 0 operationtype", "delrow entryentity 0", "op btn_save");
        assertTrue(out.contains("view: setEnable(false, row 0, [operationnum])"), out);
        assertFalse(out.contains("showForm"), out);
        assertTrue(out.contains("showTipNotification(\"预设数据不允许删除。\")"), out);
        assertNotNull(Store.byPk("bd_shortcuts", 11));
    }

    @Test
    void saveRefusesARepeatedTypeAndCodeAndWritesNothing() throws Exception {
        // The new row copies the operation number and type of preset row 11, so the pair repeats.
        String out = Runner.exec("form", ShortcutsFormPlugin.class.getName(), "--form", "bos_shortcuts", "--user", "1",
                "--data", file(".json", SEED), "open", "addrow entryentity", "set operationnum@2 save", "set operationtype@2 save",
                "op btn_save");
        assertTrue(out.contains("showTipNotification(\"“类型编码”、“操作编码”组合值不可重复。\")"), out);
        // No store line and a single remaining save row show that the duplicate check runs before
        // any write.
        assertFalse(out.contains("store:"), out);
        assertEquals(1, shortcuts("save").size());
    }

    @Test
    void pickerReturnsTheFocusedRowAndAsksForOneFirst() throws Exception {
        // The first OK, with no row focused, only warns. After row 1 is focused, the picker
        // returns save, because audit's seq 1 lists it first. The rownum 4 passed in the custom
        // params is echoed back so the caller can fill the right row.
        String out = Runner.exec("form", OperationTypeSelectPlugin.class.getName(), "--form", "bos_operationtypeselect",
                "--data", file(".json", SEED), "--params", "{\"customParams\":{\"rownum\":4}}",
                "open", "click btnok", "row entryentity 1", "click btnok");
        assertTrue(out.contains("showTipNotification(\"请先选择操作\")"), out);
        assertTrue(out.contains("\"FType\":\"save\""), out);
        assertTrue(out.contains("\"rownum\":4"), out);
        assertTrue(out.contains("\"operation_types_name_lang\":\"{\\\"zh_CN\\\":\\\"保存\\\"}\""), out);
        // Closing must come last, after the result has been handed back.
        assertTrue(out.endsWith("view: close()\n"), out);
    }

    @Test
    void advancedSettingsReadFlagsAsTextAndSaveTheUsersRecord() throws Exception {
        // With a parent page id given, the success note is shown on the parent page.
        String out = Runner.exec("form", ShortcutsAdSettingFormPlugin.class.getName(), "--form", "bos_advancesetting", "--user", "1",
                "--data", file(".json", SEED), "--params", "{\"parentPageId\":\"shortcuts-page\"}",
                "open", "set autoaddentry true", "click btn_confirm");
        // autotonext is stored as the text "yes", which is not read as true, so the model shows
        // false. Confirming then writes Boolean false for it and Boolean true for autoaddentry.
        assertTrue(out.contains("model: autotonext = false"), out);
        assertTrue(out.contains("parent view: showSuccessNotification(\"保存成功。\")"), out);
        assertTrue(out.contains("client action updateShortCutConfig {\"advanceSetting\":{"), out);
        DynamicObject saved = Store.byPk("bd_advancesetting", 21);
        assertEquals(Boolean.TRUE, saved.get("autoaddentry"));
        assertEquals(Boolean.FALSE, saved.get("autotonext"));
        // Called with a null argument, the service is expected to give no value for
        // enterToNextField.
        assertNull(ShortcutsServiceHelper.getShortcutsAdvanceSetting(null).get("enterToNextField"));
    }

    @Test
    void advancedSettingsShownFromTheShortcutsFormSaveFalseForUnsetFlags() throws Exception {
        // Moving the stored setting to user 9 leaves user 1 without a record, so confirming the
        // form opened from the shortcuts button must create one with every unset flag false.
        String out = Runner.exec("form", ShortcutsFormPlugin.class.getName(), "--form", "bos_shortcuts", "--user", "1",
                "--data", file(".json", SEED.replace("\"user\": 1, \"nextfield\"", "\"user\": 9, \"nextfield\"")),
                "open", "op btn_adadvance", "in bos_advancesetting click btn_confirm");
        // The nested form must be driven by the advanced settings plugin.
        assertTrue(out.contains("with kd.bos.shortcut.ShortcutsAdSettingFormPlugin"), out);
        assertTrue(out.contains("store: saved bd_advancesetting {user=1, nextfield=false, nextfieldentry=false, autotonext=false, autoaddentry=false"), out);
    }

    @Test
    void cancelledDeleteOfAPresetRowKeepsTheStoredCustomRowSelectedWithIt() throws Exception {
        // Adds preset row 14, created after custom row 13, so rows 1 and 2 on the form are 13 and
        // 14.
        String seed = SEED.replace("\"issystem\": false}],", "\"issystem\": false},\n"
                + "   {\"id\": 14, \"operationnum\": \"submit\", \"operationtype\": \"submit\", \"type\": \"提交\", \"shortcut\": \"Ctrl+B\", \"defaultshortcut\": \"Ctrl+B\","
                + " \"createdate\": \"2024-01-04 10:00:00\", \"issystem\": true}],");
        // Deleting rows 1 and 2 together includes a preset row, so the whole delete is cancelled
        // with a tip. The custom row selected with it must also stay, and the later save still
        // succeeds.
        String out = Runner.exec("form", ShortcutsFormPlugin.class.getName(), "--form", "bos_shortcuts", "--user", "1",
                "--data", file(".json", seed), "open", "delrow entryentity 1,2", "op btn_save");
        assertTrue(out.contains("showTipNotification(\"预设数据不允许删除。\")"), out);
        assertTrue(out.contains("showSuccessNotification(\"保存成功。\")"), out);
        assertNotNull(Store.byPk("bd_shortcuts", 13), out);
        assertNotNull(Store.byPk("bd_shortcuts", 14), out);
    }
}
