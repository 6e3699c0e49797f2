/* Stand-in for the host platform: a property built from an entity metadata file (metadata/<entity>.json). */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    protected final String name;
    protected final Class<?> propertyType;
    /** 元数据文件中该字段的定义 */
    protected final JSONObject spec;
    private IDataEntityType parent;

    public DynamicProperty(String name, Class<?> propertyType, JSONObject spec) {
        this.name = name;
        this.propertyType = propertyType;
        this.spec = spec == null ? new JSONObject() : spec;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        String displayName = spec.getString("displayName");
        return displayName == null ? null : new LocaleString(displayName);
    }

    public String getAlias() {
        return spec.getString("column");
    }

    public String getTableGroup() {
        String group = spec.getString("tableGroup");
        return group == null ? "" : group;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** 元数据中的默认值 */
    public Object getDefaultValue() {
        Object value = spec.get("default");
        return value == null ? null : convert(value);
    }

    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    /** 把赋给该属性的值转换为属性类型 */
    public Object convert(Object value) {
        if (value == null || propertyType == Object.class || propertyType.isInstance(value)) {
            return value;
        }
        String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value).trim();
        if (propertyType == String.class) {
            return value instanceof Date ? format((Date) value) : text;
        }
        if (value instanceof Boolean) {
            text = (Boolean) value ? "1" : "0";
        }
        if (propertyType == Boolean.class) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (propertyType == Date.class) {
            return value instanceof Number ? new Date(((Number) value).longValue()) : parseDate(text);
        }
        if (text.isEmpty()) {
            return null;
        }
        BigDecimal number = new BigDecimal(text);
        if (propertyType == Integer.class) {
            return number.intValueExact();
        }
        if (propertyType == Long.class) {
            return number.longValueExact();
        }
        return number;
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static Date parseDate(String text) {
        if (text.matches("\\d{9,}")) {
            return new Date(Long.parseLong(text));
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
