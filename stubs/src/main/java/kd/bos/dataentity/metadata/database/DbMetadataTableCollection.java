/* Stand-in for the host platform: the tables of an entity's ORM database, in metadata order. */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

public class DbMetadataTableCollection extends ArrayList<DbMetadataTable> {

    private static final long serialVersionUID = 1L;
}
