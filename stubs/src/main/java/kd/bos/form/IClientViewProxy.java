/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
}
