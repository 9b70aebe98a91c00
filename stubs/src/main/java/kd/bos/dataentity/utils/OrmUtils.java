/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {

    /** The entity type of a design meta class: its class name, lower case, as the table name. */
    public static IDataEntityType getDataEntityType(Class<?> clazz) {
        return () -> clazz.getSimpleName().toLowerCase();
    }
}
