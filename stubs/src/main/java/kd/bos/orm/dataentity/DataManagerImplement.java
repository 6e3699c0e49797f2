/*
 * Stand-in for the host platform's ORM data manager of an entity type: its getDatabase() describes the entity's base
 * tables from the entity metadata (main table, then every entry / multi-basedata table with the parent's key column);
 * split tables ("<table>_<tableGroup>") are not among them, as they are not base tables.
 */
package kd.bos.orm.dataentity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Store;

public class DataManagerImplement {

    private final IDataEntityType dataEntityType;

    public DataManagerImplement(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public DbMetadataDatabase getDatabase() {
        DbMetadataDatabase database = new DbMetadataDatabase();
        addTables(dataEntityType, database);
        return database;
    }

    private static void addTables(IDataEntityType type, DbMetadataDatabase database) {
        DbMetadataTable table = new DbMetadataTable(type.getAlias(), type.getPrimaryKey().getAlias());
        if (type.getParent() != null) {
            // 分录表带父实体的主键列
            table.getColumns().add(new DbMetadataColumn(type.getParent().getPrimaryKey().getAlias()));
        }
        database.getTables().add(table);
        for (DynamicProperty property : Store.baseColumns((DynamicObjectType) type)) {
            table.getColumns().add(new DbMetadataColumn(property.getAlias()));
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                addTables(((DynamicCollectionProperty) property).getItemType(), database);
            }
        }
    }
}
