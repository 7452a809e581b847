/*
 * Builds the personal menu's custom entries: one opening bos_portal_about_new, then a numbered
 * series opening sys_login_config. Each entry is given an id string, a LocaleString label and a
 * form number.
 */
package kd.bos.portal.demo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.portal.service.IPersonInfoCustomMenuService;
import kd.bos.portal.service.bo.PersonInfoCustomMenu;

/**
 * @description 个人菜单自定义菜单示例
 */
public class PersonInfoCustomMenuDemoService implements IPersonInfoCustomMenuService {
    @Override
    public List<PersonInfoCustomMenu> getCustomMenu() {
        List<PersonInfoCustomMenu> datas = new ArrayList<>(30);
        PersonInfoCustomMenu personInfoCustomMenu = new PersonInfoCustomMenu("test", new LocaleString("TEST MENU"), "bos_portal_about_new");
        datas.add(personInfoCustomMenu);
        // Runs for i from 0 through 30 inclusive, adding 31 entries from test0 to test30. With the
        // first entry the list holds 32, and the capacity of 30 is only a hint.
        for (int i = 0; i <= 30; i++) {
            PersonInfoCustomMenu personInfoCustomMenu1 = new PersonInfoCustomMenu("test" + i, new LocaleString("TEST MENU" + i), "sys_login_config");
            datas.add(personInfoCustomMenu1);
        }
        return datas;
    }
}
