// Stand-in for the host platform: the outcome of a list service call.
package kd.bos.mservice.list;

public class ListServiceResult {
    private final boolean success;
    private final Object data;

    public ListServiceResult(boolean success, Object data) {
        this.success = success;
        this.data = data;
    }

    public boolean getSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }
}
