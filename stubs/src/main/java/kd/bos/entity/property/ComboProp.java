/* Stand-in for the host platform: a combo field; its items come from the metadata's "items". */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    public ComboProp(String name, JSONObject spec) {
        super(name, String.class, spec);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems(spec);
    }

    static List<ValueMapItem> comboItems(JSONObject spec) {
        List<ValueMapItem> items = new ArrayList<>();
        JSONArray array = spec.getJSONArray("items");
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            items.add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("name"))));
        }
        return items;
    }
}
