/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAOFactory {

    private static final Map<String, SessionDAO> SESSIONS = new ConcurrentHashMap<>();

    public static SessionDAO getSessionDAO(String sessionId) {
        return SESSIONS.computeIfAbsent(sessionId, k -> new SessionDAO());
    }
}
