/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean endsWith(String value, String suffix) {
        return value != null && suffix != null && value.endsWith(suffix);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] items, String separator) {
        return Arrays.stream(items).map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static String replace(String value, String search, String replacement) {
        return value == null ? null : value.replace(search, replacement);
    }

    /** Splits on any of the separator characters and drops empty parts. */
    public static String[] split(String value, String separatorChars) {
        if (value == null) {
            return null;
        }
        return Arrays.stream(value.split("[" + java.util.regex.Pattern.quote(separatorChars) + "]"))
                .filter(s -> !s.isEmpty()).toArray(String[]::new);
    }
}
