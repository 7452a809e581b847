// Stand-in for the host platform: tracing is off.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
