/* Stand-in for the host platform: the type of a basedata entity. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, JSONObject spec) {
        super(name, spec);
    }
}
