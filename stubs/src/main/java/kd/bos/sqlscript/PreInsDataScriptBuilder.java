/*
 * Stand-in for the host platform's builder of preset-data scripts: one INSERT statement per row of
 * a table that matches a where clause, as KSQL text the stand-in database runs. The result map
 * holds the script under "sql" (statements ending with ';', joined by CRLF; "" when no row
 * matches) and the row count under "count".
 */
package kd.bos.sqlscript;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {

    public static final String SQL_KEY = "sql";
    public static final String COUNT_KEY = "count";

    /**
     * @param route     表所在路由
     * @param tableName 物理表名
     * @param columns   逗号分隔的列名；为空或 "*" 时取表的全部列
     * @param where     where 条件（可带或不带 WHERE）；为空时取全部行
     * @param orderBy   行的排序，可为空
     * @param maxRows   最多生成的行数，为空或不大于 0 时不限
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String tableName, String columns, String where,
                                                  String orderBy, Integer maxRows) {
        String columnText = columns == null || columns.trim().isEmpty() || "*".equals(columns.trim())
                ? String.join(",", DB.getColumnNames(route, tableName)) : columns.trim();
        StringBuilder query = new StringBuilder("SELECT ").append(columnText).append(" FROM ").append(tableName);
        if (where != null && !where.trim().isEmpty()) {
            String condition = where.trim();
            query.append(condition.regionMatches(true, 0, "WHERE ", 0, 6) ? " " : " WHERE ").append(condition);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            query.append(" ORDER BY ").append(orderBy.trim());
        }
        return DB.query(route, query.toString(), rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.add(meta.getColumnName(i));
            }
            String head = "INSERT INTO " + tableName + " (" + String.join(",", names) + ") VALUES (";
            StringBuilder script = new StringBuilder();
            int count = 0;
            while (rs.next() && (maxRows == null || maxRows <= 0 || count < maxRows)) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= names.size(); i++) {
                    values.add(literal(rs, i, meta.getColumnType(i)));
                }
                script.append(count == 0 ? "" : "\r\n").append(head).append(String.join(",", values)).append(");");
                count++;
            }
            Map<String, Object> result = new HashMap<>(4);
            result.put(SQL_KEY, script.toString());
            result.put(COUNT_KEY, count);
            return result;
        });
    }

    private static String literal(ResultSet rs, int index, int sqlType) throws Exception {
        Object value = rs.getObject(index);
        if (value == null) {
            return "NULL";
        }
        switch (KSQLDataType.javaSqlType2KSQLDataType(sqlType)) {
            case KSQLDataType.SMALLINT:
            case KSQLDataType.INT:
            case KSQLDataType.BIGINT:
                return String.valueOf(rs.getLong(index));
            case KSQLDataType.DECIMAL:
                return rs.getBigDecimal(index).toPlainString();
            case KSQLDataType.DATETIME:
                return (sqlType == Types.DATE ? "DATE '" : "TIMESTAMP '")
                        + new SimpleDateFormat(sqlType == Types.DATE ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss.SSS")
                        .format(rs.getTimestamp(index)) + "'";
            case KSQLDataType.BOOLEAN:
                return rs.getBoolean(index) ? "TRUE" : "FALSE";
            case KSQLDataType.BINARY:
                StringBuilder hex = new StringBuilder("X'");
                for (byte b : rs.getBytes(index)) {
                    hex.append(String.format("%02X", b));
                }
                return hex.append('\'').toString();
            default:
                return "'" + rs.getString(index).replace("'", "''") + "'";
        }
    }
}
