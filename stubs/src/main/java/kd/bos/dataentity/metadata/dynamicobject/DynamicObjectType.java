/* Stand-in for the host platform: the type of an entity object, built from entity metadata or from a query's fields. */
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    /** 元数据文件中该实体（或分录）的定义 */
    protected final JSONObject spec;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityType parent;

    public DynamicObjectType(String name, JSONObject spec) {
        this.name = name;
        this.spec = spec == null ? new JSONObject() : spec;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        String displayName = spec.getString("displayName");
        return displayName == null ? null : new LocaleString(displayName);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    public String getAlias() {
        return spec.getString("table");
    }

    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty id = properties.get("id");
        return id instanceof ISimpleProperty ? (ISimpleProperty) id : null;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public String getDBRouteKey() {
        return parent != null ? parent.getDBRouteKey() : spec.getString("dbRoute");
    }

    @Override
    public String toString() {
        return name;
    }
}
