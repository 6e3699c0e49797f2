/* Stand-in for the host platform: an entity type (a main entity or an entry). */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name, JSONObject spec) {
        super(name, spec);
    }
}
