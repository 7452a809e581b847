// Stand-in for the host platform: a tracing span that records nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    public void addTag(String key, String value) {
    }

    @Override
    public void close() {
    }
}
