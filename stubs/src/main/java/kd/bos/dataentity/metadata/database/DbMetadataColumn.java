/* Stand-in for the host platform: a column of a physical table as the ORM sees it (from the entity metadata). */
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {

    private final String name;

    public DbMetadataColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
