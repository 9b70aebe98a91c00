/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    public String getString(String field) {
        return values.getString(field);
    }
}
