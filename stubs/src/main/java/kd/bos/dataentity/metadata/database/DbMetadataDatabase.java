/* Stand-in for the host platform: the ORM's view of the database behind an entity: its tables. */
package kd.bos.dataentity.metadata.database;

public class DbMetadataDatabase {

    private final DbMetadataTableCollection tables = new DbMetadataTableCollection();

    public DbMetadataTableCollection getTables() {
        return tables;
    }
}
