/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    /** The session ends. */
    public void clear() {
        values.clear();
    }
}
