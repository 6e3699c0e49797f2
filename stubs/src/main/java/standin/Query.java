/* Stand-in for the host platform's query engine: filters, sorts and projects whole entity objects in Java. */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** 满足全部条件的实体数据，按 orderBy（"字段 [asc|desc], ..."）排序 */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : Store.loadAll(EntityMetadataCache.getDataEntityType(entity))) {
            boolean matched = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                matched &= filter == null || filter.test(obj);
            }
            if (matched) {
                found.add(obj);
            }
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy == null ? new String[0] : orderBy.trim().split("\\s*,\\s*")) {
            if (part.isEmpty()) {
                continue;
            }
            String[] words = part.split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(obj -> obj.get(words[0]),
                    Comparator.nullsFirst(Values::compare));
            byField = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField;
            order = order == null ? byField : order.thenComparing(byField);
        }
        if (order != null) {
            found.sort(order);
        }
        return found;
    }

    /** 按所选字段投影为平铺的行；选了分录字段时每个分录行一行，引用字段取主键 */
    public static DynamicObjectCollection project(String entity, List<DynamicObject> objs, String selectFields) {
        Map<String, String> keys = new LinkedHashMap<>();
        for (String key : selectFields.split(",")) {
            String[] words = key.trim().split("\\s+(?i:as)\\s+");
            if (!words[0].isEmpty()) {
                keys.put(words[0], words[words.length - 1]);
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        for (String alias : keys.values()) {
            rowType.addProperty(new DynamicProperty(alias, Object.class, null));
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String entry = null;
        for (String key : keys.keySet()) {
            int dot = key.indexOf('.');
            if (dot > 0 && type.getProperty(key.substring(0, dot)) instanceof DynamicCollectionProperty) {
                entry = key.substring(0, dot);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : objs) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = rows.addNew();
                for (Map.Entry<String, String> key : keys.entrySet()) {
                    boolean inEntry = entry != null && key.getKey().startsWith(entry + ".");
                    Object value = inEntry ? entryRow.get(key.getKey().substring(entry.length() + 1)) : obj.get(key.getKey());
                    row.set(key.getValue(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
        }
        return rows;
    }
}
