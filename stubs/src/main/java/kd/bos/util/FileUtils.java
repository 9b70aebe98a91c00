/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.util;

public class FileUtils {

    /** Gives back the path without control characters. */
    public static String cleanString(String path) {
        return path == null ? null : path.replaceAll("[\\x00-\\x1f]", "");
    }
}
