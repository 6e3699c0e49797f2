/* Stand-in for the host platform: a property holding rows of its own item type (entries, multi-basedata). */
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType, JSONObject spec) {
        super(name, DynamicObjectCollection.class, spec);
        this._collectionItemPropertyType = itemType;
    }

    public IDataEntityType getItemType() {
        return _collectionItemPropertyType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }

    @Override
    public String getAlias() {
        return _collectionItemPropertyType.getAlias();
    }

    @Override
    public Object convert(Object value) {
        throw new UnsupportedOperationException("collection property " + name + " cannot be set");
    }
}
