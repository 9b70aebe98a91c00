/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAO {

    private final Map<String, String> attributes = new ConcurrentHashMap<>();

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }
}
