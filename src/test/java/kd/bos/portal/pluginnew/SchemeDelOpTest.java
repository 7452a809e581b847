/*
 * Runs SchemeDelOp's delete on scheme 11 against a seed of two schemes, each with its own card and
 * relation rows, and checks that only scheme 11's rows are removed.
 */
package kd.bos.portal.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;

class SchemeDelOpTest extends HostTestSupport {

    @Test
    void deletingSchemesRemovesTheirCardsAndEveryRelation() throws Exception {
        // The group relation stores its scheme as a nested object with an id, while the others
        // hold a bare id. Relation 32 is still counted among the deleted rows, so both forms must
        // match.
        String seed = file(".json", "{\"portal_scheme\":[{\"id\":11},{\"id\":12}],"
                + "\"bos_mainpagecardconfig\":[{\"id\":21,\"mainpagelayout\":11},{\"id\":22,\"mainpagelayout\":12}],"
                + "\"portal_scheme_user_rel\":[{\"id\":31,\"scheme\":11}],\"protal_scheme_group_rel\":[{\"id\":32,\"scheme\":{\"id\":11}}],"
                + "\"portal_scheme_userrel\":[{\"id\":33,\"scheme\":11}],\"bos_orgmainpage_rel\":[{\"id\":34,\"scheme\":11}],"
                + "\"portal_scheme_role_rel\":[{\"id\":35,\"scheme\":11}],\"portal_scheme_usertype_rel\":[{\"id\":36,\"scheme\":11},{\"id\":37,\"scheme\":12}]}");
        String out = Runner.exec("op", SchemeDelOp.class.getName(), "--data", seed, "--entity", "portal_scheme", "--op", "delete", "--ids", "11");
        assertTrue(out.contains("returned: success"), out);
        // Scheme 11 owns card 21 and relation rows 31 to 36, so with the scheme itself eight
        // deletes are expected. split with limit -1 keeps trailing empty pieces, so the number of
        // pieces minus one is the count.
        assertEquals(8, out.split("store: deleted", -1).length - 1, out);
        // Scheme 12, card 22 and relation 37 belong to the other scheme and must remain.
        assertEquals(1, Store.select("portal_scheme", null, null, -1).size());
        assertEquals(1, Store.select("bos_mainpagecardconfig", null, null, -1).size());
        assertEquals(1, Store.select("portal_scheme_usertype_rel", null, null, -1).size());
    }
}
