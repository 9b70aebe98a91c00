/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);
}
