/* Stand-in for the host platform: a multi-basedata field: rows of its own table, each holding one reference in "fbasedataid". */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, DynamicObjectType itemType, JSONObject spec) {
        super(name, itemType, spec);
    }
}
