/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<String, DynamicObject>> snapshot = MemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            MemoryStore.restore(snapshot);
        }
    }
}
