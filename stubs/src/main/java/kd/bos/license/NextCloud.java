// Stand-in for the host platform: the cloud client this installation is registered with. This machine is
// registered with none, so the client id and secret are empty.
package kd.bos.license;

public class NextCloud {
    public static final String CLIENT_ID = "";
    public static final String CLIENT_SECRET = "";
    public static final String CLOUD_URL = "";
}
