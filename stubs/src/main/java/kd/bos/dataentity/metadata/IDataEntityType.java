/* Stand-in for the host platform: the type of an entity object (a main entity, an entry, a query row). */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    /** 物理表名 */
    String getAlias();

    ISimpleProperty getPrimaryKey();

    IDataEntityType getParent();

    String getDBRouteKey();
}
