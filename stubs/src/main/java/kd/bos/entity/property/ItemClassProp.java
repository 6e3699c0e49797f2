/* Stand-in for the host platform: a basedata field whose entity is named by another field ("typeProp"). */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class ItemClassProp extends BasedataProp {

    public ItemClassProp(String name, JSONObject spec) {
        super(name, spec);
    }

    public String getTypePropName() {
        return spec.getString("typeProp");
    }
}
