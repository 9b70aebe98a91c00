/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Rows in memory; join(...).on(left, right).select(leftFields, rightFields).finish() makes an inner join. */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    /**
     * The join type is ignored in this stub, which always makes an inner join; the platform join
     * follows the given JoinType.
     */
    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right);
    }

    @Override
    public Iterator<Row> iterator() {
        List<Row> result = new ArrayList<>(rows.size());
        rows.forEach(r -> result.add(new Row(r)));
        return result.iterator();
    }

    /**
     * Empty in this stub; the platform DataSet releases its resources on close.
     */
    @Override
    public void close() {
    }

    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private String leftField;
        private String rightField;
        private String[] leftFields;
        private String[] rightFields;

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            List<DynamicObject> joined = new ArrayList<>();
            for (DynamicObject l : left.rows) {
                for (DynamicObject r : right.rows) {
                    if (String.valueOf(l.get(leftField)).equals(String.valueOf(r.get(rightField)))) {
                        DynamicObject row = new DynamicObject();
                        for (String f : leftFields) {
                            row.set(f, l.get(f));
                        }
                        for (String f : rightFields) {
                            row.set(f, r.get(f));
                        }
                        joined.add(row);
                    }
                }
            }
            return new DataSet(joined);
        }
    }
}
