/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;

public class ArrayUtils {

    public static Object[] add(Object[] array, Object element) {
        Object[] result = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = element;
        return result;
    }
}
