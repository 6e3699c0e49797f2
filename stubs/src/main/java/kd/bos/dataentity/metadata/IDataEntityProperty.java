/* Stand-in for the host platform: a property of an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    /** 物理字段名 */
    String getAlias();

    String getTableGroup();

    IDataEntityType getParent();

    Class<?> getPropertyType();
}
