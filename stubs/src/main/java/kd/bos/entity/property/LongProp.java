/* Stand-in for the host platform: a long integer field. */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class LongProp extends FieldProp {

    public LongProp(String name, JSONObject spec) {
        super(name, Long.class, spec);
    }
}
