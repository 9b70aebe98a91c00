/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Supports "=" and "in", joined by and(); values compare as text, null, "" and " " as equal. */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public boolean matches(DynamicObject row) {
        Object actual = row.get(property);
        boolean ok;
        if ("in".equalsIgnoreCase(cp)) {
            Collection<?> options = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            ok = options.stream().anyMatch(o -> text(o).equals(text(actual)));
        } else {
            // In this stub any operator other than "in", such as ">" or "like", is checked as text
            // equality, while the platform's QFilter applies that operator.
            ok = text(value).equals(text(actual));
        }
        return ok && ands.stream().allMatch(f -> f.matches(row));
    }

    private static String text(Object o) {
        return o == null ? "" : o.toString().trim();
    }

    public static boolean matchesAll(DynamicObject row, QFilter[] filters) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(row));
    }
}
