/* Stand-in for the host platform: JSON of entity objects (references nested one level, entries as arrays) and of beans. */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        Object value = obj instanceof DynamicObject ? toMap((DynamicObject) obj, true) : obj;
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static Object fromJsonString(String json, Class<?> cls) {
        return JSON.parseObject(json, cls);
    }

    private static Map<String, Object> toMap(DynamicObject obj, boolean withReferences) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicCollectionProperty) {
                if (withReferences) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                        rows.add(toMap(row, true));
                    }
                    map.put(name, rows);
                }
                continue;
            }
            if (property instanceof BasedataProp) {
                if (withReferences) {
                    DynamicObject reference = (DynamicObject) obj.get(name);
                    map.put(name, reference == null ? null : toMap(reference, false));
                }
                continue;
            }
            Object value = obj.get(name);
            map.put(name, value instanceof Date ? DynamicProperty.format((Date) value) : value);
        }
        return map;
    }
}
