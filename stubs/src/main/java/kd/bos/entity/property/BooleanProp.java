/* Stand-in for the host platform: a check box field. */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name, JSONObject spec) {
        super(name, Boolean.class, spec);
    }
}
