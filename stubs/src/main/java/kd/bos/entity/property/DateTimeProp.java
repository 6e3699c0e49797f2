/* Stand-in for the host platform: a date and time field. */
package kd.bos.entity.property;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name, JSONObject spec) {
        super(name, Date.class, spec);
    }
}
