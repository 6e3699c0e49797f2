/* Stand-in for the host platform: the design-time metadata of a main entity: the main entity and its entries. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class EntityMetadata {

    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public EntityMetadata(MainEntityType mainEntityType) {
        for (EntityType type : mainEntityType.getAllEntities().values()) {
            entitys.add(new Entity<Object, Object>(type));
        }
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }
}
