// Stand-in for the host platform: a list filter scheme.
package kd.bos.entity.filter;

public class FilterScheme {
    private final String id;

    public FilterScheme(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
