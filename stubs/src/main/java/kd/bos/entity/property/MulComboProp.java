/* Stand-in for the host platform: a multi-select combo field; the value holds the chosen items separated by commas. */
package kd.bos.entity.property;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.ValueMapItem;

public class MulComboProp extends FieldProp {

    public MulComboProp(String name, JSONObject spec) {
        super(name, String.class, spec);
    }

    public List<ValueMapItem> getComboItems() {
        return ComboProp.comboItems(spec);
    }
}
