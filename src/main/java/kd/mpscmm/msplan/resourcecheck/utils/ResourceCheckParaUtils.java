/*
 * Resolves a field key to its metadata property on an entity: directly, along a dotted path, or by
 * scanning the entity's entries. getIDataEntityProperty tries findProperty on the main type first
 * and searches entries only after that. findProperty recurses one path segment at a time through
 * entries and referenced base data entities.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;

/**
 * 资源检查参数工具类
 */
public class ResourceCheckParaUtils {

    private ResourceCheckParaUtils() {
    }

    /**
     * 取实体上某字段的属性：先找主实体，再找各分录；
     * 带点的标识按路径查找（"分录.字段"、"基础资料.字段"）。找不到时为 null
     *
     * @param entityNumber 实体编码
     * @param fieldKey     字段标识
     * @return 字段属性
     */
    public static IDataEntityProperty getIDataEntityProperty(String entityNumber, String fieldKey) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = findProperty(mainType, fieldKey);
        // Dotted keys are never searched in entries by name; for a plain key, the first entity in
        // getAllEntities that has it wins.
        if (property == null && fieldKey.indexOf('.') < 0) {
            for (EntityType entityType : mainType.getAllEntities().values()) {
                property = entityType.getProperty(fieldKey);
                if (property != null) {
                    break;
                }
            }
        }
        return property;
    }

    private static IDataEntityProperty findProperty(DynamicObjectType type, String fieldKey) {
        DynamicProperty property = type.getProperty(fieldKey);
        int dot = fieldKey.indexOf('.');
        // A key that matches as a whole is returned even if it contains a dot. A plain key that
        // fails to match ends the search here.
        if (property != null || dot < 0) {
            return property;
        }
        // For "entry.material.number", "entry" resolves as a collection, so the search recurses
        // into its item type with "material.number", then into the material's base entity with
        // "number".
        DynamicProperty head = type.getProperty(fieldKey.substring(0, dot));
        String rest = fieldKey.substring(dot + 1);
        if (head instanceof ICollectionProperty) {
            return findProperty((DynamicObjectType) ((ICollectionProperty) head).getItemType(), rest);
        }
        // 基础资料字段：到被引用的实体中继续查找（弹性域的实体由其他字段决定，无法确定）
        if (head instanceof BasedataProp && !(head instanceof ItemClassProp)) {
            return findProperty(EntityMetadataCache.getDataEntityType(((BasedataProp) head).getBaseEntityId()), rest);
        }
        return null;
    }
}
