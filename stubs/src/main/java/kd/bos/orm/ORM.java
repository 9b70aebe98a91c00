/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.find(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
