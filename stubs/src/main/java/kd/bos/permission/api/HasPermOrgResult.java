// Stand-in for the platform's org permission answer (kd.bos.permission.api): all orgs, or a list of org ids.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean allOrgPerm, Collection<Long> orgs) {
        this.allOrgPerm = allOrgPerm;
        this.orgs = allOrgPerm ? null : new ArrayList<>(orgs);
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** The permitted org ids; null when all orgs are permitted. */
    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
