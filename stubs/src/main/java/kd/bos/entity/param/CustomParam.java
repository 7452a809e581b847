// Stand-in for the host platform: the keys of the custom system parameters to load.
package kd.bos.entity.param;

import java.util.LinkedHashSet;
import java.util.Set;

public class CustomParam {
    private final Set<String> searchKeySet = new LinkedHashSet<>();

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
