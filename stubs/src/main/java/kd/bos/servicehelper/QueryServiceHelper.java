/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(MemoryStore.find(entityName, selectFields, filters));
        return rows;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        // In this stub orderBy is ignored, so rows come back in the table's insertion order, while
        // the platform sorts by it.
        return query(entityName, selectFields, filters);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.find(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.find(entityName, null, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.byId(entityName, pk, null) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return new DataSet(MemoryStore.find(entityName, selectFields, filters));
    }
}
