/* Stand-in for the host platform: deletes the entity objects a filter selects. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Query.find(entityName, filters, null)) {
            Store.delete(EntityMetadataCache.getDataEntityType(entityName), obj.getPkValue());
            count++;
        }
        return count;
    }
}
