// Stand-in for the host platform: a statement the KSQL parser cannot read.
package kd.bos.ksql.exception;

public class ParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }
}
