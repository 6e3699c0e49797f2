/*
 * Stand-in for the host platform: entity metadata, read from the JSON file metadata/<entity>.json on the classpath.
 * A file holds number, name, kind (bill/basedata), table, dbRoute, mainOrg, app, pk/pkType, fields and entries;
 * a field holds name, column, type, displayName, mustInput, copyable, refEntity, items, tableGroup, default.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = entityNumber == null ? null : TYPES.get(entityNumber);
        if (type == null) {
            type = build(entityNumber);
            TYPES.put(entityNumber, type);
        }
        return type;
    }

    private static MainEntityType build(String entityNumber) {
        JSONObject spec;
        try (InputStream in = entityNumber == null ? null
                : EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityNumber + ".json")) {
            if (in == null) {
                throw new KDException(String.format("实体元数据不存在: %s", entityNumber));
            }
            spec = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDException(String.format("读取实体元数据失败: %s", entityNumber));
        }
        MainEntityType type = "bill".equals(spec.getString("kind"))
                ? new BillEntityType(entityNumber, spec) : new BasedataEntityType(entityNumber, spec);
        fill(type, spec, "FID");
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject spec, String defaultPk) {
        JSONObject pk = new JSONObject();
        pk.put("column", spec.getString("pk") != null ? spec.getString("pk") : defaultPk);
        type.addProperty("text".equals(spec.getString("pkType")) ? new TextProp("id", pk) : new LongProp("id", pk));
        if (type instanceof EntryType) {
            JSONObject seq = new JSONObject();
            seq.put("column", "FSEQ");
            type.addProperty(new IntegerProp("seq", seq));
        }
        JSONArray fields = spec.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            addField(type, fields.getJSONObject(i));
        }
        JSONArray entries = spec.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entrySpec = entries.getJSONObject(i);
            EntryType entryType = new EntryType(entrySpec.getString("name"), entrySpec);
            entryType.setParent(type);
            fill(entryType, entrySpec, "FENTRYID");
            type.addProperty(new EntryProp(entryType.getName(), entryType, entrySpec));
        }
    }

    private static void addField(DynamicObjectType type, JSONObject field) {
        String name = field.getString("name");
        switch (field.getString("type")) {
            case "largetext":
                type.addProperty(new LargeTextProp(name, field));
                JSONObject tag = new JSONObject();
                tag.put("column", field.getString("column") + "_TAG");
                tag.put("clob", true);
                tag.put("tableGroup", field.getString("tableGroup"));
                type.addProperty(new TextProp(name + "_tag", tag));
                break;
            case "multilangtext":
                type.addProperty(new MuliLangTextProp(name, field));
                break;
            case "integer":
                type.addProperty(new IntegerProp(name, field));
                break;
            case "long":
                type.addProperty(new LongProp(name, field));
                break;
            case "decimal":
                type.addProperty(new DecimalProp(name, field));
                break;
            case "date":
                type.addProperty(new DateTimeProp(name, field));
                break;
            case "boolean":
                type.addProperty(new BooleanProp(name, field));
                break;
            case "combo":
                type.addProperty(new ComboProp(name, field));
                break;
            case "mulcombo":
                type.addProperty(new MulComboProp(name, field));
                break;
            case "basedata":
                type.addProperty(new BasedataProp(name, field));
                break;
            case "itemclass":
                type.addProperty(new ItemClassProp(name, field));
                break;
            case "refbill":
                type.addProperty(new RefBillProp(name, field));
                break;
            case "mulbasedata":
                JSONObject itemSpec = new JSONObject();
                itemSpec.put("table", field.getString("table"));
                itemSpec.put("pk", "FPKID");
                DynamicObjectType itemType = new DynamicObjectType(name, itemSpec);
                itemType.setParent(type);
                JSONObject ref = new JSONObject();
                ref.put("column", "FBASEDATAID");
                ref.put("refEntity", field.getString("refEntity"));
                fill(itemType, itemSpec, "FPKID");
                itemType.addProperty(new BasedataProp("fbasedataid", ref));
                type.addProperty(new MulBasedataProp(name, itemType, field));
                break;
            default:
                type.addProperty(new TextProp(name, field));
        }
    }
}
