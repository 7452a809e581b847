// Stand-in for the host platform: the outcome of an operation run on a form.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult implements java.io.Serializable {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    /** A validation error of the operation, which then did not succeed. */
    public void addError(String error) {
        errors.add(error);
        success = false;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + (message == null ? "" : ", message=" + message)
                + (successPkIds.isEmpty() ? "" : ", successPkIds=" + successPkIds)
                + (errors.isEmpty() ? "" : ", errors=" + errors) + "}";
    }
}
