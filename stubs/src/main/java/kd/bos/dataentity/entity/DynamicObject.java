/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
    }

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** A missing x_id or x.id reads x, where a reference is stored as its id. */
    public Object get(String key) {
        String k = key.toLowerCase();
        if (values.containsKey(k)) {
            return values.get(k);
        }
        if (k.endsWith("_id") || k.endsWith(".id")) {
            return values.get(k.substring(0, k.length() - 3));
        }
        return null;
    }

    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    public void set(String key, Object value) {
        values.put(key.toLowerCase(), value);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key.toLowerCase());
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(String.valueOf(v));
    }

    public ILocaleString getLocaleString(String key) {
        Object v = get(key);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return v::toString;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        copy.values.putAll(values);
        return copy;
    }
}
