/* Stand-in for the host platform: loads and creates entity objects (whole objects, whatever properties are asked for). */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(EntityMetadataCache.getDataEntityType(entityName), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Query.find(entityName, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Query.find(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = Query.find(entityName, filters, orderBy);
        return found.subList(0, Math.min(top, found.size())).toArray(new DynamicObject[0]);
    }

    /** 分页加载，pageIndex 从0开始 */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        List<DynamicObject> found = Query.find(entityName, filters, orderBy);
        int from = Math.min(pageIndex * pageSize, found.size());
        return found.subList(from, Math.min(from + pageSize, found.size())).toArray(new DynamicObject[0]);
    }

    /**
     * Unlike the platform, this reads and fills no cache: every call runs the query afresh, and
     * the map is keyed by primary key in the query's order.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Query.find(entityName, filters, null)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
