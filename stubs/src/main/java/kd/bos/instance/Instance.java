/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.instance;

public class Instance {

    public static String getClusterName() {
        return System.getProperty("clusterName", "cluster");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId", "instance-1");
    }
}
