/*
 * Stand-in for the host platform's physical column of an entity table.
 */
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {

    private final String name;
    private final int dbType;
    private final String tableGroup;

    public DbMetadataColumn(String name, int dbType) {
        this(name, dbType, null);
    }

    public DbMetadataColumn(String name, int dbType, String tableGroup) {
        this.name = name;
        this.dbType = dbType;
        this.tableGroup = tableGroup;
    }

    public String getName() {
        return name;
    }

    /**
     * java.sql.Types 中的类型
     */
    public int getDbType() {
        return dbType;
    }

    /**
     * 分表组：非空时列存放在 <表>_<组> 扩展表中（替身中所有列都在本表，总为 null）
     */
    public String getTableGroup() {
        return tableGroup;
    }

    @Override
    public String toString() {
        return name;
    }
}
