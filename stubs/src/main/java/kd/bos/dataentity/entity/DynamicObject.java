/* Stand-in for the host platform: an entity object; values by property name, references loaded when first read. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import standin.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = ((DynamicProperty) property).getDefaultValue();
            if (value != null) {
                values.put(property.getName(), value);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null && type.getPrimaryKey() != null && type.getPrimaryKey().getPropertyType() == Long.class ? 0L : pk;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /** 取值；支持 "引用.属性" 的路径和基础资料的 "字段_id" */
    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property instanceof DynamicCollectionProperty) {
            return values.computeIfAbsent(name, k -> new DynamicObjectCollection(
                    ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), this));
        }
        if (property instanceof BasedataProp) {
            Object value = values.get(name);
            // A key stored for a basedata property is swapped for the object from Store on first
            // read, or for null if Store has none; the platform fills references when the object
            // is loaded.
            if (value != null && !(value instanceof DynamicObject)) {
                value = Store.load(EntityMetadataCache.getDataEntityType(baseEntity((BasedataProp) property)), value);
                values.put(name, value);
            }
            return value;
        }
        if (property != null) {
            return "id".equals(name) ? getPkValue() : values.get(name);
        }
        // The platform declares each basedata field's x_id as a property of its own; this stub has
        // none, so it derives the value from the reference's key.
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            BasedataProp reference = (BasedataProp) type.getProperty(name.substring(0, name.length() - 3));
            Object value = values.get(reference.getName());
            Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            if (pk != null) {
                return pk;
            }
            // 空引用：文本主键为 ""，数值主键为 0
            String entity = baseEntity(reference);
            return entity != null && EntityMetadataCache.getDataEntityType(entity).getPrimaryKey().getPropertyType() == String.class ? "" : 0L;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException(String.format("实体类型%s中不存在名为%s的属性", type.getName(), name));
    }

    private String baseEntity(BasedataProp property) {
        if (property instanceof ItemClassProp) {
            Object entity = get(((ItemClassProp) property).getTypePropName());
            return entity instanceof DynamicObject ? String.valueOf(((DynamicObject) entity).getPkValue()) : (String) entity;
        }
        return property.getBaseEntityId();
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
                ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
                return;
            }
            throw new IllegalArgumentException(String.format("实体类型%s中不存在名为%s的属性", type.getName(), name));
        }
        values.put(name, property.convert(value));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        } else if (value instanceof Date) {
            return DynamicProperty.format((Date) value);
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : new BigDecimal(String.valueOf(value).trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(String.valueOf(value).trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }
}
