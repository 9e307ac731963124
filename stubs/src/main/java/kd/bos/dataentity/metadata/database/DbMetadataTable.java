/*
 * Stand-in for the host platform's physical table of an entity: name, columns, primary key and,
 * for child tables, the relation to the parent table.
 */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.List;

public class DbMetadataTable {

    private final String name;
    private final List<DbMetadataColumn> columns = new ArrayList<>();
    private DbMetadataColumn primaryKey;
    private DbMetadataRelation parentRelation;

    public DbMetadataTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<DbMetadataColumn> getColumns() {
        return columns;
    }

    public void addColumn(DbMetadataColumn column) {
        columns.add(column);
    }

    public DbMetadataColumn getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DbMetadataColumn primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * 子表到父表的关系；主表为 null
     */
    public DbMetadataRelation getParentRelation() {
        return parentRelation;
    }

    public void setParentRelation(DbMetadataRelation parentRelation) {
        this.parentRelation = parentRelation;
    }

    @Override
    public String toString() {
        return name;
    }
}
