// Stand-in for the host platform: the status a form or bill is open in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2);

    private final int value;

    OperationStatus(int value) {
        this.value = value;
    }

    public static OperationStatus forValue(int value) {
        for (OperationStatus s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        return null;
    }
}
