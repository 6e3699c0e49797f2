/*
 * Stand-in for the host platform: the design-time metadata of one entity (a main entity or an entry): its table and
 * its split tables. The two type parameters carry nothing; they stand only so that callers' Entity<?, ?> compiles.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class Entity<T, E> {

    private final String tableName;
    private final List<SplitTable> splitTables = new ArrayList<>();

    /** 由实体类型生成：分表后缀为其字段声明的各个 tableGroup */
    public Entity(IDataEntityType type) {
        this.tableName = type.getAlias();
        List<String> suffixes = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String group = property.getTableGroup();
            if (group != null && !group.isEmpty() && !suffixes.contains(group)) {
                suffixes.add(group);
                splitTables.add(new SplitTable(group));
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    public List<SplitTable> getSplitTables() {
        return splitTables;
    }
}
