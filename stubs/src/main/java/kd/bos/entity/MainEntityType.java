/* Stand-in for the host platform: the type of a main entity, read from metadata/<entity>.json by EntityMetadataCache. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, JSONObject spec) {
        super(name, spec);
    }

    /** 主实体及其全部分录（含子分录），按标识 */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collect((EntityType) ((EntryProp) property).getItemType(), all);
            }
        }
    }

    public String getMainOrg() {
        return spec.getString("mainOrg");
    }

    /** 业务应用 {number, name, cloud} */
    public JSONObject getApp() {
        return spec.getJSONObject("app");
    }
}
