/* Stand-in for the host platform: a field held in one column; "mustInput" and "copyable" come from its metadata. */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements ISimpleProperty, IFieldHandle {

    public FieldProp(String name, Class<?> propertyType, JSONObject spec) {
        super(name, propertyType, spec);
    }

    public boolean isMustInput() {
        return spec.getBooleanValue("mustInput");
    }

    public boolean isCopyable() {
        return !Boolean.FALSE.equals(spec.getBoolean("copyable"));
    }

    /** 存为大文本列（大文本字段的 _tag 字段） */
    public boolean isClob() {
        return spec.getBooleanValue("clob");
    }

    public int getDbType() {
        if (propertyType == Long.class) {
            return Types.BIGINT;
        } else if (propertyType == Integer.class) {
            return Types.INTEGER;
        } else if (propertyType == BigDecimal.class) {
            return Types.DECIMAL;
        } else if (propertyType == Date.class) {
            return Types.TIMESTAMP;
        } else if (propertyType == Boolean.class) {
            return Types.CHAR;
        }
        return Types.VARCHAR;
    }
}
