/*
 * Stand-in for the host platform's raw SQL access: runs SQL on the account's stand-in database.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.EntityStore;

/**
 * Passes SQL and its parameters to EntityStore, reads column names from the shared connection's
 * metadata under a lock on that connection, upper-casing the table name to match H2's stored
 * names, and draws ids from ID.
 */
public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        EntityStore.execute(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sqlBuilder) {
        return execute(route, sqlBuilder.getSQL(), sqlBuilder.getParams());
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sqlBuilder, ResultSetHandler<T> handler) {
        return query(route, sqlBuilder.getSQL(), sqlBuilder.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return EntityStore.query(sql, params, handler);
    }

    public static List<String> getColumnNames(DBRoute route, String tableName) {
        Connection connection = EntityStore.connection();
        synchronized (connection) {
            List<String> columns = new ArrayList<>();
            try {
                DatabaseMetaData meta = connection.getMetaData();
                try (ResultSet rs = meta.getColumns(null, null, tableName.toUpperCase(Locale.ROOT), null)) {
                    while (rs.next()) {
                        columns.add(rs.getString("COLUMN_NAME"));
                    }
                }
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
            return columns;
        }
    }

    /**
     * 路由所在数据库的类型（替身中总是 H2）
     */
    public static DatabaseType getDBType(DBRoute route) {
        return DatabaseType.H2;
    }

    public static long genLongId(String tableName) {
        return ID.genLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }

    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }
}
