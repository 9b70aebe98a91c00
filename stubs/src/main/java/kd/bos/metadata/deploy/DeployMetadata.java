/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.DcxmlBinder;
import kd.bos.metadata.AbstractDesignMeta;

public class DeployMetadata {

    private final List<AbstractDesignMeta> designMetas = new ArrayList<>();

    public static DcxmlBinder getDCBinder() {
        return new DcxmlBinder();
    }

    public List<AbstractDesignMeta> getDesignMetas() {
        return designMetas;
    }
}
