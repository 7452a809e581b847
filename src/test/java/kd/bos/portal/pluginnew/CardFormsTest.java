package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;

/** The card picker and the card caption form, each opened alone. */
class CardFormsTest extends HostTestSupport {

    @Test
    void pickerWrapsAroundAndReturnsTheShownCardType() throws Exception {
        String out = Runner.exec("form", AddCardPlugin.class.getName(), "--form", "bos_card_addnew",
                "--params", "{\"event_rtn_addcard\":\"7\"}", "open", "click btn_next", "click baritem_add");
        assertTrue(out.contains("== click btn_next\nview: setVisible(true, [fp1])"), out);
        assertTrue(out.contains("returnDataToParent({\"cardType\":\"bos_card_quicklaunch\"})"), out);
    }

    @Test
    void captionWithSpecialCharactersIsRefusedAndAPlainOneIsReturned() throws Exception {
        String out = Runner.exec("form", ModifyCardCaptionPlugin.class.getName(), "--form", "bos_card_modifycaption",
                "--params", "{\"groupname\":\"[zh_CN=待办]\"}", "open", "set groupname {\"zh_CN\":\"A&B\"}", "click btnok",
                "set groupname {\"zh_CN\":\"我的待办\"}", "click btnok");
        assertTrue(out.contains("showErrorNotification(\"卡片标题不能包含特殊字符。\")"), out);
        assertTrue(out.contains("returnDataToParent(\"[zh_CN=我的待办]\")"), out);
        assertFalse(out.contains("returnDataToParent(\"[zh_CN=A&B]\")"), out);
    }
}
