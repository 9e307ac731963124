/*
 * Stand-in for the host platform's database view of an entity: its physical tables.
 */
package kd.bos.dataentity.metadata.database;

public class DbMetadataDatabase {

    private final DbMetadataTableCollection tables = new DbMetadataTableCollection();

    public DbMetadataTableCollection getTables() {
        return tables;
    }
}
