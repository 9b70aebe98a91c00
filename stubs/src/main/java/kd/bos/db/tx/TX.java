/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.db.tx;

public class TX {

    /** Snapshots the in-memory store; a handle marked for rollback restores it on close. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
