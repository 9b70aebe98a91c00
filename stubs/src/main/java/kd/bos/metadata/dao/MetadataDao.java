/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Deploys plain-XML content into the store: each record updates the row of its entity (the record's
 * element name), keeping the XML under "data" (a record with a "lang" field is that row's language
 * file). The get*DeployFile methods give the XML back as files named number.kind.
 */
public class MetadataDao {

    public static final String FORM = "bos_formmeta";
    public static final String APP = "bos_devportal_bizapp";
    public static final String CLOUD = "bos_devportal_bizcloud";
    public static final String CONVERT_RULE = "botp_convertrule";
    public static final String WRITE_BACK_RULE = "botp_writebackrule";
    public static final String SCRIPT = "ide_pluginscript";
    private static final String DATA = "data";
    private static final String LANGS = "data_langs";

    public static List<String> deployMetadata(String content) {
        return deployMetadata(content, null, null);
    }

    public static List<String> deployMetadata(String content, String bizUnitId, String bizAppId) {
        return deployMetadata(deserialize(content), bizUnitId, bizAppId);
    }

    public static List<String> deployMetadata(DeployMetadata deploy, String bizUnitId, String bizAppId) {
        List<String> ids = new ArrayList<>();
        for (AbstractDesignMeta meta : deploy.getDesignMetas()) {
            String id = deployDesignMeta(meta, bizAppId, null);
            if (meta.getData().get("lang") == null) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static void deployAppMetadata(String content, String bizCloudId) {
        for (AbstractDesignMeta meta : deserialize(content).getDesignMetas()) {
            deployDesignMeta(meta, null, bizCloudId);
        }
    }

    public static String deployDesignMeta(AbstractDesignMeta meta, String bizAppId, String bizCloudId) {
        DynamicObject record = meta.getData();
        DynamicObject row = new DynamicObject(record.getEntityName());
        row.getValues().putAll(record.getValues());
        setIfBlank(row, "bizappid", bizAppId);
        setIfBlank(row, "bizcloud", bizCloudId);
        String lang = (String) row.getValues().remove("lang");
        if (lang == null) {
            row.set(DATA, meta.getXml());
        } else {
            DynamicObject old = MemoryStore.byId(record.getEntityName(), row.get("id"), null);
            Map<String, String> langs = new LinkedHashMap<>();
            if (old != null && old.get(LANGS) != null) {
                langs.putAll(castLangs(old.get(LANGS)));
            }
            langs.put(lang, meta.getXml());
            row = new DynamicObject(record.getEntityName());
            row.set("id", record.get("id"));
            row.set(LANGS, langs);
        }
        MemoryStore.save(row);
        return row.getString("id");
    }

    public static void deployScript(String content, String bizUnitId, String bizAppId) {
        DeployScript deploy = (DeployScript) new DcxmlSerializer(DeployScript.getDCBinder()).deserializeFromString(content, null);
        for (DynamicObject record : deploy.getScripts()) {
            DynamicObject row = new DynamicObject(SCRIPT);
            record.getValues().forEach((k, v) -> row.set(k, v));
            row.set("txt_scriptnumber", row.getValues().remove("number"));
            row.set("txt_scriptname", row.getValues().remove("name"));
            row.set("txt_scriptcontext_tag", row.getValues().remove("context"));
            setIfBlank(row, "bizappid", bizAppId);
            setIfBlank(row, "bizunitid", bizUnitId);
            MemoryStore.save(row);
        }
    }

    public static List<DeployFile> getFormDeployFile(String formId) {
        return files(FORM, formId, "dym");
    }

    public static List<DeployFile> getFormDeployFile(String formId, String bizAppId, String bizUnitId) {
        return files(FORM, formId, "dym");
    }

    public static List<DeployFile> getAppDeployFile(String appId) {
        return files(APP, appId, "app");
    }

    public static List<DeployFile> getCloudDeployFile(String cloudId) {
        return files(CLOUD, cloudId, "cld");
    }

    public static List<DeployFile> getConvertRuleDeployFile(String ruleId) {
        return files(CONVERT_RULE, ruleId, "cr");
    }

    public static List<DeployFile> getWriteBackRuleDeployFile(String ruleId) {
        return files(WRITE_BACK_RULE, ruleId, "wb");
    }

    public static List<DeployFile> getCustMetadataDeployFile(String id, IDataEntityType type, IDataEntityType langType,
            String kind) {
        return files(type.getName(), id, kind);
    }

    /** Script files are written from the script rows: number.ks holding a DeployScript record. */
    public static List<DeployFile> getScriptDeployFile(String[] scriptIds) {
        List<DeployFile> result = new ArrayList<>();
        for (String id : scriptIds) {
            DynamicObject row = MemoryStore.byId(SCRIPT, id, null);
            if (row == null) {
                continue;
            }
            StringBuilder xml = new StringBuilder("<DeployScript><script>");
            field(xml, "id", row.get("id"));
            field(xml, "number", row.get("txt_scriptnumber"));
            field(xml, "name", row.get("txt_scriptname"));
            field(xml, "context", row.get("txt_scriptcontext_tag"));
            field(xml, "bizappid", row.get("bizappid"));
            field(xml, "bizunitid", row.get("bizunitid"));
            field(xml, "classname", row.get("classname"));
            xml.append("</script></DeployScript>");
            result.add(new DeployFile(row.getString("txt_scriptnumber") + ".ks", xml.toString()));
        }
        return result;
    }

    public static String getNumberById(String formId) {
        return value(FORM, formId, "number");
    }

    public static String getAppIdByFormId(String formId) {
        return value(FORM, formId, "bizappid");
    }

    public static String getAppNumberByAppId(String appId) {
        return value(APP, appId, "number");
    }

    public static String getUnitIdFromUnitrel(String formId) {
        List<DynamicObject> rows = MemoryStore.find("bos_devportal_unitrelform", "bizunit",
                new QFilter[]{new QFilter("form", "=", formId)});
        return rows.isEmpty() ? null : rows.get(0).getString("bizunit");
    }

    /** Refused while another form names it as parentid or masterid; else the form is removed. */
    public static Map<String, Object> delFormMetadata(String formId) {
        Map<String, Object> result = new HashMap<>();
        boolean referenced = !MemoryStore.find(FORM, "id", new QFilter[]{new QFilter("parentid", "=", formId)}).isEmpty()
                || !MemoryStore.find(FORM, "id", new QFilter[]{new QFilter("masterid", "=", formId)}).isEmpty();
        if (!referenced) {
            MemoryStore.delete(FORM, new QFilter[]{new QFilter("id", "=", formId)});
        }
        result.put("success", !referenced);
        return result;
    }

    /**
     * In this stub this only raises a runtimerebuilt counter on the stored row, and does nothing
     * for an unknown id, while the platform rebuilds the runtime metadata of the form or app.
     */
    public static void rebuildRuntimeMetaById(String formId) {
        markRebuilt(FORM, formId);
    }

    public static void rebuildRuntimeAppMetaById(String appId) {
        markRebuilt(APP, appId);
    }

    private static void markRebuilt(String entity, String id) {
        DynamicObject row = MemoryStore.byId(entity, id, null);
        if (row != null) {
            DynamicObject mark = new DynamicObject(entity);
            mark.set("id", id);
            Object count = row.get("runtimerebuilt");
            mark.set("runtimerebuilt", count == null ? 1 : (Integer) count + 1);
            MemoryStore.save(mark);
        }
    }

    private static List<DeployFile> files(String entity, String id, String kind) {
        List<DeployFile> result = new ArrayList<>();
        DynamicObject row = MemoryStore.byId(entity, id, null);
        if (row == null || row.get(DATA) == null) {
            return result;
        }
        String number = row.getString("number");
        result.add(new DeployFile(number + "." + kind, row.getString(DATA)));
        if (row.get(LANGS) != null) {
            castLangs(row.get(LANGS)).forEach((lang, xml) -> result.add(new DeployFile(number + "." + lang + "." + kind + "x", xml)));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> castLangs(Object langs) {
        return (Map<String, String>) langs;
    }

    private static DeployMetadata deserialize(String content) {
        return (DeployMetadata) new DcxmlSerializer(DeployMetadata.getDCBinder()).deserializeFromString(content, null);
    }

    private static String value(String entity, String id, String field) {
        DynamicObject row = MemoryStore.byId(entity, id, null);
        return row == null ? null : row.getString(field);
    }

    private static void setIfBlank(DynamicObject row, String field, String value) {
        if (StringUtils.isBlank(row.get(field)) && StringUtils.isNotBlank(value)) {
            row.set(field, value);
        }
    }

    private static void field(StringBuilder xml, String name, Object value) {
        String text = value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
    }
}
