/* Stand-in for the host platform: the type of an entry's rows. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class EntryType extends EntityType {

    public EntryType(String name, JSONObject spec) {
        super(name, spec);
    }
}
