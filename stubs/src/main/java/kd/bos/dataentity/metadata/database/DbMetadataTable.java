/* Stand-in for the host platform: a physical table of an entity as the ORM sees it: its name, columns and primary key. */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.List;

public class DbMetadataTable {

    private final String name;
    private final DbMetadataColumn primaryKey;
    private final List<DbMetadataColumn> columns = new ArrayList<>();

    /** 主键列为第一列 */
    public DbMetadataTable(String name, String primaryKey) {
        this.name = name;
        this.primaryKey = new DbMetadataColumn(primaryKey);
        columns.add(this.primaryKey);
    }

    public String getName() {
        return name;
    }

    public DbMetadataColumn getPrimaryKey() {
        return primaryKey;
    }

    public List<DbMetadataColumn> getColumns() {
        return columns;
    }
}
