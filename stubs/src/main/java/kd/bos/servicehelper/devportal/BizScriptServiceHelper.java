/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class BizScriptServiceHelper {

    public static DynamicObject getScriptByID(String scriptId) {
        return MemoryStore.byId("ide_pluginscript", scriptId, null);
    }
}
