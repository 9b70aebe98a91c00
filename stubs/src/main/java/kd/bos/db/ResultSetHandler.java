/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
