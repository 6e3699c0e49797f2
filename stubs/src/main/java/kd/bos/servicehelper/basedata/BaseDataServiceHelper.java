/* Stand-in for the host platform: basedata control; the stand-in's plain rule: an org may use the records it created. */
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** 该组织可用数据的过滤条件；实体没有创建组织字段时为 null */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entityName).getProperty("createorg") == null) {
            return null;
        }
        return new QFilter("createorg", "=", orgId);
    }
}
