// Stand-in for the host platform: this node's cluster, named by -Dhost.cluster (default "cluster").
package kd.bos.instance;

public class Instance {
    public static String getClusterName() {
        return System.getProperty("host.cluster", "cluster");
    }
}
