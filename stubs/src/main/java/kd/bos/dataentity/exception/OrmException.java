// Stand-in for the host platform: an error of the ORM layer, with its code.
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {
    private final String code;

    public OrmException(String code, String message) {
        super(message);
        this.code = code;
    }
}
