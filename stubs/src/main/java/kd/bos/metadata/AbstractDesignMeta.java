/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;

/** A design meta record of deploy content: its fields (the entity name is the record's element) and its XML. */
public abstract class AbstractDesignMeta {

    private final DynamicObject data;
    private final String xml;

    protected AbstractDesignMeta(DynamicObject data, String xml) {
        this.data = data;
        this.xml = xml;
    }

    public DynamicObject getData() {
        return data;
    }

    public String getXml() {
        return xml;
    }

    public String getId() {
        return data.getString("id");
    }

    public void deployMetadata() {
        MetadataDao.deployDesignMeta(this, null, null);
    }
}
