/* Stand-in for the host platform: a large text field: its short text; the full text is kept in the "<name>_tag" field beside it. */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class LargeTextProp extends TextProp {

    public LargeTextProp(String name, JSONObject spec) {
        super(name, spec);
    }
}
