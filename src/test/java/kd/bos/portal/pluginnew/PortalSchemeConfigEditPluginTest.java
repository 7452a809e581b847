package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class PortalSchemeConfigEditPluginTest extends HostTestSupport {

    private static final String SEED = "{\"portal_scheme\":[{\"id\":1001,\"name\":\"人事首页\"}],"
            + "\"bos_user\":[{\"id\":11,\"name\":\"李四\"},{\"id\":12,\"name\":\"王五\"}],\"bos_usergroup\":[{\"id\":31,\"name\":\"人事组\"}],\"bos_org\":[{\"id\":52,\"name\":\"分部\"}],"
            + "\"protal_scheme_group_rel\":[{\"id\":701,\"scheme\":1001,\"group\":31}],"
            + "\"portal_scheme_userrel\":[{\"id\":703,\"scheme\":1001,\"user\":11},{\"id\":709,\"scheme\":9,\"user\":12}]}";

    private static String edit(String... steps) throws Exception {
        String[] head = {"form", PortalSchemeConfigEditPlugin.class.getName(), "--form", "portal_scheme", "--pk", "1001",
                "--data", file(".json", SEED), "--user", "11"};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.exec(args);
    }

    private static List<Long> users(long scheme) {
        return Store.select("portal_scheme_userrel", null, "user", -1).stream()
                .filter(r -> r.getLong("scheme") == scheme).map(r -> r.getLong("user")).collect(Collectors.toList());
    }

    @Test
    void savingReplacesTheSchemesRelationRowsByTheEntries() throws Exception {
        String out = edit("open", "addrow userentry", "set userid@1 12", "op save");
        assertTrue(out.contains("userentry[0].userid = bos_user(11, \"李四\")"), out);
        assertEquals(List.of(11L, 12L), users(1001));
        assertEquals(List.of(12L), users(9));
        List<DynamicObject> groups = Store.select("protal_scheme_group_rel", null, null, -1);
        assertEquals(1, groups.size());
        assertEquals(31L, groups.get(0).getLong("group"));
    }

    @Test
    void anOrgAddedToTheSchemeIsSavedAsItsRelation() throws Exception {
        String out = edit("open", "addrow orgentry", "set orgid@0 52", "op save");
        assertTrue(out.contains("success=true"), out);
        List<DynamicObject> orgs = Store.select("bos_orgmainpage_rel", null, null, -1);
        assertEquals(1, orgs.size());
        assertEquals(52L, orgs.get(0).getLong("org"));
    }

    @Test
    void anEntryRowWithoutValueIsSkippedAndTheSaveGoesOn() throws Exception {
        String out = edit("open", "addrow userentry", "op save");
        assertFalse(out.contains("方案用户组保存失败"), out);
        assertTrue(out.contains("success=true"), out);
        assertEquals(List.of(11L), users(1001));
    }

    @Test
    void theUserPickerHidesTheUsersAlreadyChosen() throws Exception {
        String out = edit("open", "addrow userentry", "f7 userid 12 1");
        assertTrue(out.contains("id not in [11]"), out);
        assertTrue(out.contains("f7Style=3") && out.contains("externalUserType"), out);
    }

    @Test
    void aPartnerUsersFirstUserPickerShowsOnlyExternalUsers() throws Exception {
        String seed = file(".json", "{\"portal_scheme\":[{\"id\":1001,\"name\":\"人事首页\"}],"
                + "\"bos_user\":[{\"id\":11,\"name\":\"李四\",\"usertype\":\"200\"},{\"id\":12,\"name\":\"王五\",\"usertype\":\"200\"}],"
                + "\"bos_bizpartneruser\":[{\"id\":61,\"user\":11,\"bizpartner\":71},{\"id\":62,\"user\":12,\"bizpartner\":71}]}");
        String out = Runner.exec("form", PortalSchemeConfigEditPlugin.class.getName(), "--form", "portal_scheme", "--pk", "1001",
                "--data", seed, "--user", "11", "open", "addrow userentry", "f7 userid 12 0");
        assertTrue(out.contains("isOnlyShowExternalUser"), out);
        assertFalse(out.contains("externalUserType"), out);
    }
}
