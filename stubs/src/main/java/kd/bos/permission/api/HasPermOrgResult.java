// Stand-in for the host platform: the organisations a user has permissions in.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final List<Long> hasPermOrgs;
    private boolean allOrgPerm;

    public HasPermOrgResult(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
