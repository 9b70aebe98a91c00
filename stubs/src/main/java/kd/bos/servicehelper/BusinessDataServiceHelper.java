/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.find(entityName, selectFields, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.byId(entityName, pk, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return MemoryStore.byId(entityName, pk, selectFields);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.find(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * In this stub there is no cache, so each call reads the store again and sees the latest saved
     * row, while the platform serves these from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName, selectFields);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
