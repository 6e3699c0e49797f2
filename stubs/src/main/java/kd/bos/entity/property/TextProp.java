/* Stand-in for the host platform: a text field. */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class TextProp extends FieldProp {

    public TextProp(String name, JSONObject spec) {
        super(name, String.class, spec);
    }
}
