/* Stand-in for the host platform: an integer field. */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class IntegerProp extends FieldProp {

    public IntegerProp(String name, JSONObject spec) {
        super(name, Integer.class, spec);
    }
}
