/*
 * Stand-in for the host platform's link of a child table to its parent table: the child holds the
 * parent's key in a column of the same name as the parent's primary key.
 */
package kd.bos.dataentity.metadata.database;

public class DbMetadataRelation {

    private final DbMetadataTable parentTable;

    public DbMetadataRelation(DbMetadataTable parentTable) {
        this.parentTable = parentTable;
    }

    public DbMetadataTable getParentTable() {
        return parentTable;
    }
}
