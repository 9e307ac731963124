/*
 * Stand-in for the host platform's tables of an entity, parents before their children.
 */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

public class DbMetadataTableCollection extends ArrayList<DbMetadataTable> {

    private static final long serialVersionUID = 1L;

    public DbMetadataTable get(String tableName) {
        for (DbMetadataTable table : this) {
            if (table.getName().equalsIgnoreCase(tableName)) {
                return table;
            }
        }
        return null;
    }
}
