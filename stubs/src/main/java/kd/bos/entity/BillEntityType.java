/* Stand-in for the host platform: the type of a bill. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, JSONObject spec) {
        super(name, spec);
    }
}
