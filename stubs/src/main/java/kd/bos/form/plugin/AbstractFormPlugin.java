/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.form.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public abstract class AbstractFormPlugin {

    private IFormView view;
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public String get(String key) {
            return cache.get(key);
        }
    };

    /** The host gives the plugin its view. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public String getPluginName() {
        return getClass().getName();
    }
}
