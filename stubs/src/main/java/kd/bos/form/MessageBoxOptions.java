/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel, OK
}
