/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlBinder;

public class DeployScript {

    private final List<DynamicObject> scripts = new ArrayList<>();

    public static DcxmlBinder getDCBinder() {
        return new DcxmlBinder();
    }

    public List<DynamicObject> getScripts() {
        return scripts;
    }
}
