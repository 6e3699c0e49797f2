/* Stand-in for the host platform: a decimal field. */
package kd.bos.entity.property;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

public class DecimalProp extends FieldProp {

    public DecimalProp(String name, JSONObject spec) {
        super(name, BigDecimal.class, spec);
    }
}
