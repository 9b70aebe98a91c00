/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.orm.query.QFilter;

/** The one in-memory table store behind every ORM helper of the stand-in: one table per entity name. */
public final class MemoryStore {

    private static Map<String, Map<String, DynamicObject>> tables = new HashMap<>();

    private MemoryStore() {
    }

    private static synchronized Map<String, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized List<DynamicObject> find(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (QFilter.matchesAll(row, filters)) {
                result.add(project(row, fields));
            }
        }
        return result;
    }

    public static synchronized DynamicObject byId(String entity, Object id, String fields) {
        DynamicObject row = id == null ? null : table(entity).get(id.toString());
        return row == null ? null : project(row, fields);
    }

    /** The listed fields in their order, then id; the whole row when no field is listed. */
    private static DynamicObject project(DynamicObject row, String fields) {
        if (fields == null || fields.trim().isEmpty()) {
            return row.copy();
        }
        DynamicObject result = new DynamicObject(row.getEntityName());
        for (String field : fields.split(",")) {
            result.set(field.trim(), row.get(field.trim()));
        }
        if (!result.containsProperty("id")) {
            result.set("id", row.get("id"));
        }
        return result;
    }

    /** Inserts, or replaces the fields given by id. */
    public static synchronized void save(DynamicObject obj) {
        if (obj.get("id") == null || obj.getString("id").trim().isEmpty()) {
            obj.set("id", Uuid16.create().toString());
        }
        Map<String, DynamicObject> table = table(obj.getEntityName());
        DynamicObject row = table.computeIfAbsent(obj.getString("id"), k -> new DynamicObject(obj.getEntityName()));
        row.getValues().putAll(obj.getValues());
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        Map<String, DynamicObject> table = table(entity);
        int before = table.size();
        table.values().removeIf(row -> QFilter.matchesAll(row, filters));
        return before - table.size();
    }

    public static synchronized Map<String, Map<String, DynamicObject>> snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, rows) -> {
            Map<String, DynamicObject> rowsCopy = new LinkedHashMap<>();
            rows.forEach((id, row) -> rowsCopy.put(id, row.copy()));
            copy.put(entity, rowsCopy);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<String, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
    }
}
