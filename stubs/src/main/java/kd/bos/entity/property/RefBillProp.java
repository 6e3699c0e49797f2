/* Stand-in for the host platform: a field referencing another bill by its id. */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class RefBillProp extends FieldProp {

    public RefBillProp(String name, JSONObject spec) {
        super(name, Long.class, spec);
    }

    public String getBillEntityId() {
        return spec.getString("refEntity");
    }
}
