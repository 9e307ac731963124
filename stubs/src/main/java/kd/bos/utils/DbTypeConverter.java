/*
 * Stand-in for the host platform's converter of values to a column's database type.
 */
package kd.bos.utils;

import java.math.BigDecimal;
import java.sql.Types;

public class DbTypeConverter {

    /**
     * 把值转为 java.sql.Types 类型 dbType 的 Java 值；转换不了时原样返回
     */
    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        try {
            switch (dbType) {
                case Types.BIGINT:
                    return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return value instanceof BigDecimal ? value : new BigDecimal(text);
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGVARCHAR:
                case Types.CLOB:
                    return value.toString();
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
