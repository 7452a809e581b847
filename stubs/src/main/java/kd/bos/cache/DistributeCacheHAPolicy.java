// Stand-in for the host platform: the high-availability settings of a shared cache region.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean ha, boolean retry) {
    }
}
