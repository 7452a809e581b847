// Stand-in for the host platform: the YZJ (cloud collaboration) integration settings.
package kd.bos.yzj.model;

public class YzjConfig {
    private final boolean enable;

    public YzjConfig(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
