/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
