/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.metadata.balance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.AbstractDesignMeta;

public class DesignBalanceRuleMeta extends AbstractDesignMeta {

    public DesignBalanceRuleMeta(DynamicObject data, String xml) {
        super(data, xml);
    }
}
