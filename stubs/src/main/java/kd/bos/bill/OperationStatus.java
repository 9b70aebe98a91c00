/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
