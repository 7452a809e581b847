// Stand-in for the host platform: the fields one field-control rule keeps from a user.
package kd.bos.permission.api;

import java.util.Set;

public class FieldControlRule {
    private final Set<String> canNotReadFields;

    public FieldControlRule(Set<String> canNotReadFields) {
        this.canNotReadFields = canNotReadFields;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }
}
