/*
 * Stand-in for the host platform's KSQL translator. The stand-in's KSQL (as written by
 * PreInsDataScriptBuilder and the callers) is the SQL that its H2 database runs, so translating to
 * H2 keeps the text; other database types are refused.
 */
package kd.bos.ksql;

import kd.bos.db.DatabaseType;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;

public class TransUtil {

    public static String translate(String ksql, int dbType, FormatOptions options) throws SqlTranslateException {
        if (DatabaseType.valueOf(dbType) != DatabaseType.H2) {
            throw new SqlTranslateException("unsupported database type " + dbType);
        }
        return ksql == null ? "" : ksql;
    }
}
