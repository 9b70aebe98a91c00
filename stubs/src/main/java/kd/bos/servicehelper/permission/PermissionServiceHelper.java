/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.servicehelper.permission;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {

    /** Answers from the grant table perm_grant (user, appid, entitynumber, permitem). */
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("appid", "=", appId))
                .and(new QFilter("entitynumber", "=", entityNumber)).and(new QFilter("permitem", "=", permItemId));
        return !MemoryStore.find("perm_grant", null, new QFilter[]{filter}).isEmpty();
    }
}
