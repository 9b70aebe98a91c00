/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.dataentity.SqlParameter;
import kd.bos.exception.KDException;

/** Hands the SQL unchanged to an in-memory H2 database, one per route, binding the parameters in order. */
public class DB {

    public static String getUrl(DBRoute route) {
        return "jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1";
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        try (Connection con = DriverManager.getConnection(getUrl(route));
             PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i].getValue(), params[i].getDbType());
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new KDException(e, e.getMessage());
        }
    }
}
