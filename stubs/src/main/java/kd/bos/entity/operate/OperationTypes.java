// Stand-in for the host platform: the list of operation types.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

public class OperationTypes {
    private final List<OperationType> opTypes = new ArrayList<>();

    public List<OperationType> getOpTypes() {
        return opTypes;
    }
}
