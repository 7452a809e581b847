// Stand-in for the host platform: organisations, the rows of the store entity "bos_org"
// (id, name, number, parent, iscompany).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    /** The company the organisation belongs to (itself or the nearest parent with iscompany): id, name, number. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<String, Object> company = new HashMap<>();
        Set<Object> seen = new HashSet<>();
        Object id = orgId;
        while (id != null && seen.add(id.toString())) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(id, "bos_org");
            if (org == null) {
                break;
            }
            if (org.getBoolean("iscompany")) {
                company.put("id", org.getPkValue());
                company.put("name", org.getLocaleString("name").getLocaleValue());
                company.put("number", org.get("number"));
                break;
            }
            Object parent = org.get("parent");
            id = parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : parent;
        }
        return company;
    }

    /** 1 for the single-organisation mode: the default parameter "orgmanage_mode"; 0 when it is not set. */
    public static int getOrgmanageMode() {
        String mode = DefaultParameterService.getDefaultValueByKey("orgmanage_mode");
        return mode == null || mode.trim().isEmpty() ? 0 : Integer.parseInt(mode.trim());
    }

    /**
     * Every organisation below the given ones in the store entity "bos_org" (by "parent"), at any depth;
     * the view number is not looked at. The given ones are added too when includeSelf is true.
     */
    public static java.util.List<Long> getAllSubordinateOrgs(String viewNumber, java.util.List<Long> orgIds, boolean includeSelf) {
        java.util.List<Long> out = new java.util.ArrayList<>();
        java.util.Deque<Long> todo = new java.util.ArrayDeque<>(orgIds);
        Set<Long> seen = new HashSet<>(orgIds);
        while (!todo.isEmpty()) {
            Long parent = todo.poll();
            for (DynamicObject child : BusinessDataServiceHelper.load("bos_org", "id,parent",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("parent", "=", parent)})) {
                long id = child.getLong("id");
                if (seen.add(id)) {
                    out.add(id);
                    todo.add(id);
                }
            }
        }
        if (includeSelf) {
            out.addAll(0, orgIds);
        }
        return out;
    }
}
