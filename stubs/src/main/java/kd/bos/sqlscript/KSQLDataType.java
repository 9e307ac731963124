/*
 * Stand-in for the host platform's KSQL data type codes and their mapping from java.sql.Types.
 */
package kd.bos.sqlscript;

import java.sql.Types;

public class KSQLDataType {

    public static final int CHAR = 0;
    public static final int VARCHAR = 1;
    public static final int NCHAR = 2;
    public static final int NVARCHAR = 3;
    public static final int TEXT = 4;
    public static final int SMALLINT = 9;
    public static final int INT = 10;
    public static final int BIGINT = 11;
    public static final int DECIMAL = 14;
    public static final int DATETIME = 15;
    public static final int BINARY = 16;
    public static final int BOOLEAN = 17;
    public static final int UNKNOWN = -1;

    public static int javaSqlType2KSQLDataType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
                return CHAR;
            case Types.VARCHAR:
                return VARCHAR;
            case Types.NCHAR:
                return NCHAR;
            case Types.NVARCHAR:
                return NVARCHAR;
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return TEXT;
            case Types.TINYINT:
            case Types.SMALLINT:
                return SMALLINT;
            case Types.INTEGER:
                return INT;
            case Types.BIGINT:
                return BIGINT;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DECIMAL;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DATETIME;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return BINARY;
            case Types.BOOLEAN:
            case Types.BIT:
                return BOOLEAN;
            default:
                return UNKNOWN;
        }
    }
}
