/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.metadata.dao;

public class MetaCacheUtils {

    /** The stand-in keeps no distributed metadata cache, so there is nothing to remove. */
    public static void removeDistributeCache(String[] keys) {
    }
}
