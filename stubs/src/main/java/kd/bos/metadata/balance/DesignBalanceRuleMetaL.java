/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.metadata.balance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.AbstractDesignMeta;

public class DesignBalanceRuleMetaL extends AbstractDesignMeta {

    public DesignBalanceRuleMetaL(DynamicObject data, String xml) {
        super(data, xml);
    }
}
