/* Stand-in for the host platform: a field referencing a basedata entity ("refEntity"); its column keeps the referenced primary key. */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty implements IBasedataField, IFieldHandle {

    public BasedataProp(String name, JSONObject spec) {
        super(name, DynamicObject.class, spec);
    }

    public String getBaseEntityId() {
        return spec.getString("refEntity");
    }

    public boolean isMustInput() {
        return spec.getBooleanValue("mustInput");
    }

    public boolean isCopyable() {
        return !Boolean.FALSE.equals(spec.getBoolean("copyable"));
    }

    /** 引用对象原样保存，其他值视为被引用实体的主键，取值时再加载 */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject || value == null) {
            return value;
        }
        return ((DynamicProperty) EntityMetadataCache.getDataEntityType(getBaseEntityId()).getPrimaryKey()).convert(value);
    }
}
