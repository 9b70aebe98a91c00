/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.dataentity.serialization;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;

/**
 * Deploy content in the stand-in is plain XML: a root DeployMetadata or DeployScript whose record
 * elements (named by entity) carry their fields as child elements.
 */
public class DcxmlSerializer {

    /**
     * The binder is ignored in this stub; the platform serializer reads types through it.
     */
    public DcxmlSerializer(DcxmlBinder binder) {
    }

    /**
     * Empty in this stub, so the flag has no effect here.
     */
    public void setColloctionIgnorePKValue(boolean ignore) {
    }

    public Object deserializeFromString(String xml, Object existing) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new KDException(e, "bad deploy content: " + e.getMessage());
        }
        DeployScript script = "DeployScript".equals(root.getTagName()) ? new DeployScript() : null;
        DeployMetadata metadata = script == null ? new DeployMetadata() : null;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                DynamicObject record = new DynamicObject(((Element) n).getTagName());
                for (Node f = n.getFirstChild(); f != null; f = f.getNextSibling()) {
                    if (f instanceof Element) {
                        record.set(((Element) f).getTagName(), f.getTextContent());
                    }
                }
                if (script != null) {
                    script.getScripts().add(record);
                } else {
                    metadata.getDesignMetas().add(new AbstractDesignMeta(record, xml) { });
                }
            }
        }
        return script != null ? script : metadata;
    }
}
