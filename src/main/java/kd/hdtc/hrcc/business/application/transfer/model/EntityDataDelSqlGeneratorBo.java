/*
 * Builds a script of KSQL DELETE statements that removes the rows of one entity's tables matching
 * a caller-given condition. It reads the matching rows first and emits one statement per row, or
 * per parent id for child tables. genEntityDelDataSql walks every physical table that the ORM
 * database metadata lists for the entity. For each table it splits the columns between the main
 * table and grouped extension tables, runs a SELECT through DB.query on the entity's route, and
 * turns each fetched row into a DELETE. Primary-key values of main tables are collected by table
 * name and become an IN condition for child tables, so a child is processed only when its parent
 * came earlier and produced rows.
 */
package kd.hdtc.hrcc.business.application.transfer.model;

import com.google.common.base.Joiner;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.DbMetadataTableCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.sqlscript.KSQLDataType;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 根据实体的表和where条件生成删除数据的ksql
 */
public class EntityDataDelSqlGeneratorBo {

    private static final Log LOG = LogFactory.getLog(EntityDataDelSqlGeneratorBo.class);

    /**
     * Entity number used to resolve the main entity type and its table metadata; it must be
     * non-empty or genEntityDelDataSql throws.
     */
    private final String entityNumber;

    /**
     * Condition for the tables queried before any child table replaces it; it may start with WHERE
     * or where, otherwise getTableQuerySql adds the keyword.
     */
    private final String tableWhereStr;

    // 数据中心
    private String dbRouteKey;

    /**
     * Route cached by getDbRoute from dbRouteKey, which analysisEntityDbDataBaseTables sets first.
     */
    private DBRoute dbRoute;

    // 当前表中的主表上的所有字段
    private final List<String> curMainTableColumnList = new ArrayList<>(10);

    //分表名称和分表对应的主表中的所有的字段
    private final Map<String, List<String>> exTableVsColumnNameMap = new HashMap<>(16);

    // 表名与查询出的主键值，用于生成子表的查询条件
    private final Map<String, List<Object>> tablePkColumnIdListMap = new HashMap<>(16);

    // sql 查询结果中的列字段信息
    private Map<String, FieldColumn> curTableFieldColumn;

    /**
     * Per table name, the parent key values already used in a DELETE, so a child table emits one
     * statement per parent id instead of one per row; cleared before each query.
     */
    private final Map<String, Set<Object>> curTableVsIdSetMap = new HashMap<>(16);

    private static final String SQL_KEY = "sql";

    public EntityDataDelSqlGeneratorBo(String entityNumber, String tableWhereStr) {
        this.entityNumber = entityNumber;
        this.tableWhereStr = tableWhereStr;
    }

    /**
     * Returns the whole script, one statement per line with an extra line break after each
     * non-empty table block, or null when the entity has no tables; throws HDTCBizException when
     * the entity number or condition is empty.
     */
    public StringBuilder genEntityDelDataSql() {
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(tableWhereStr)) {
            throw new HDTCBizException("table,name,is,empty,or,where,is,empty.");
        }

        long startTime = System.currentTimeMillis();
        // Also sets dbRouteKey, so this must run before any query.
        DbMetadataTableCollection dbMetadataTables = analysisEntityDbDataBaseTables(entityNumber);
        LOG.info("analysisEntityDbDataBaseTables,cost={} ms", System.currentTimeMillis() - startTime);
        if (dbMetadataTables == null || dbMetadataTables.size() < 1) {
            return null;
        }
        StringBuilder entityDataKsqlSb = new StringBuilder();

        // 解析一个实体对应的所有表
        String curTableWhereStr = tableWhereStr;
        // curTableWhereStr is declared outside the loop, so a table with no parent relation
        // queries with the condition last assigned, which is tableWhereStr until a child table
        // replaces it.
        for (DbMetadataTable databaseTable : dbMetadataTables) {
            // Drops the previous table's column lists and dedupe sets; tablePkColumnIdListMap is
            // kept so later children can find their parent's keys.
            clearCurTableInfo();

            analysisCurDbDataBaseTable(databaseTable);

            DbMetadataRelation parentRelation = databaseTable.getParentRelation();
            if (null != parentRelation) {
                DbMetadataTable parentTable = parentRelation.getParentTable();
                String parentTableName = parentTable.getName().toUpperCase(Locale.ROOT);
                // No recorded keys means the parent came later in the iteration or matched no
                // rows, so the child and its extension tables are skipped.
                if (CollectionUtils.isEmpty(tablePkColumnIdListMap.get(parentTableName))) {
                    continue;
                }
                // Example: parent T_A with key FID and recorded ids 5 and 7 gives FID IN (5,7);
                // string keys are already quoted by getFieldSqlVal.
                curTableWhereStr = parentTable.getPrimaryKey().getName() + " IN (" + Joiner.on(",").join(tablePkColumnIdListMap.get(parentTableName)) + ")";
            }
            Map<String, Object> curTableMap = genTableDataKsql(databaseTable, curTableWhereStr, null);
            assemblyTableResult(entityDataKsqlSb, curTableMap);

            // Extension tables are queried with the same condition as their main table.
            handleExTable(entityDataKsqlSb, databaseTable, curTableWhereStr);
        }
        return entityDataKsqlSb;
    }

    private void clearCurTableInfo() {
        exTableVsColumnNameMap.clear();
        curMainTableColumnList.clear();
        curTableVsIdSetMap.clear();
    }

    /**
     * Emits one block per extension table found by analysisCurDbDataBaseTable; when none were
     * found there is nothing to do.
     */
    private void handleExTable(StringBuilder entityDataKsqlSb, DbMetadataTable databaseTable, String curTableWhereStr) {
        if (exTableVsColumnNameMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<String>> exTableEntry : exTableVsColumnNameMap.entrySet()) {
            Map<String, Object> exTableMap = genTableDataKsql(databaseTable, curTableWhereStr, exTableEntry.getKey());
            assemblyTableResult(entityDataKsqlSb, exTableMap);
        }
    }

    /**
     * Appends a table's statements followed by CRLF, skipping tables whose query produced no
     * statements.
     */
    private void assemblyTableResult(StringBuilder entityDataKsqlSb, Map<String, Object> curTableMap) {
        String tableKsql = (String) curTableMap.get(SQL_KEY);
        if (StringUtils.isNotEmpty(tableKsql)) {
            entityDataKsqlSb.append(tableKsql).append("\r\n");
        }
    }

    /**
     * Fills exTableVsColumnNameMap and curMainTableColumnList from the table's columns; it must
     * run before genTableDataKsql, which reads both.
     */
    private void analysisCurDbDataBaseTable(DbMetadataTable currentTable) {

        // 处理分表和主表上的字段
        Set<String> exTableNameSet = new HashSet<>(16);
        String curTableName = currentTable.getName().toUpperCase(Locale.ROOT);
        for (DbMetadataColumn column : currentTable.getColumns()) {
            String columnName = column.getName().toUpperCase(Locale.ROOT);
            if (StringUtils.isNotEmpty(column.getTableGroup())) {//有分组的是分表
                // Example: table T_X with group A yields extension table T_X_A.
                String exTableName = curTableName + "_" + column.getTableGroup().toUpperCase(Locale.ROOT);
                // exTableNameSet holds the group as written, while the map key is upper-cased, so
                // putIfAbsent also guards groups that differ only in case.
                if (!exTableNameSet.contains(column.getTableGroup())) {
                    exTableNameSet.add(column.getTableGroup());
                    exTableVsColumnNameMap.putIfAbsent(exTableName, new ArrayList<>(10));
                }

                List<String> exTableColumnList = exTableVsColumnNameMap.get(exTableName);
                if (exTableColumnList.contains(columnName)) {
                    continue;
                }

                exTableColumnList.add(columnName.toUpperCase(Locale.ROOT));
            } else {
                // fparententryid is left out of the main SELECT, and repeated names are added
                // once.
                if (!curMainTableColumnList.contains(columnName)
                    && !StringUtils.equals(columnName.toLowerCase(), "fparententryid")) {
                    curMainTableColumnList.add(columnName);
                }
            }
        }
        // Reverses the list, so main columns are selected in the opposite order to the metadata.
        Collections.reverse(curMainTableColumnList);
    }

    /**
     * Runs the SELECT for the main table (exTableName null) or for one extension table and returns
     * a map whose sql entry holds the DELETE text; an empty condition throws.
     */
    private Map<String, Object> genTableDataKsql(DbMetadataTable curDatabaseTable, String curWhereStr, String exTableName) {
        if (StringUtils.isEmpty(curWhereStr)) {
            throw new HDTCBizException("table name is empty or where is empty.");
        }
        LOG.info("genTableDataKsql,exTableName={}", exTableName);
        String tableQuerySql = getTableQuerySql(getCurTableName(curDatabaseTable, exTableName), getCurTableColumnNameList(curDatabaseTable, exTableName), curWhereStr);

        // Dedupe sets apply to one query only, so parent ids seen for another table or extension
        // cannot suppress statements here.
        curTableVsIdSetMap.clear();

        return DB.query(getDbRoute(), tableQuerySql, resultSet -> {
            // Stored in a field because appendDeleteSql and getDelWhereByParentPkColumn look up
            // column types by upper-case name.
            curTableFieldColumn = getFieldColumnByRs(resultSet);

            StringBuilder ksqlStringBuilder = new StringBuilder();
            while (resultSet.next()) {
                appendDeleteSql(ksqlStringBuilder, resultSet, curDatabaseTable, exTableName);
            }
            Map<String, Object> resultMap = new HashMap<>(16);
            resultMap.put(SQL_KEY, ksqlStringBuilder.toString());
            return resultMap;
        });
    }

    private String getCurTableName(DbMetadataTable curDatabaseTable, String exTableName) {
        return StringUtils.isNotEmpty(exTableName) ? exTableName : curDatabaseTable.getName().toUpperCase(Locale.ROOT);
    }

    /**
     * For an extension table, selects the main key (unless the group already has it), the parent
     * key when there is one, then the group's columns; for the main table it returns
     * curMainTableColumnList itself.
     */
    private List<String> getCurTableColumnNameList(DbMetadataTable curDatabaseTable, String exTableName) {
        String curTablePrimaryFieldName = curDatabaseTable.getPrimaryKey().getName().toUpperCase(Locale.ROOT);

        List<String> curTableColumnNameList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(exTableName)) {
            List<String> exTableColumnNameList = exTableVsColumnNameMap.get(exTableName);
            if (!exTableColumnNameList.contains(curTablePrimaryFieldName)) {
                curTableColumnNameList.add(curTablePrimaryFieldName);
            }
            DbMetadataRelation parentRelation = curDatabaseTable.getParentRelation();
            if (parentRelation != null) {
                DbMetadataTable parentTable = parentRelation.getParentTable();
                curTableColumnNameList.add(parentTable.getPrimaryKey().getName().toUpperCase(Locale.ROOT));
            }

            curTableColumnNameList.addAll(exTableColumnNameList);
            return curTableColumnNameList;
        }
        return curMainTableColumnList;
    }

    /**
     * Maps each result column's upper-case name to its KSQL type code and 1-based index.
     */
    private Map<String, FieldColumn> getFieldColumnByRs(ResultSet rs) throws SQLException {
        Map<String, FieldColumn> columnMap = new HashMap<>(16);
        ResultSetMetaData resultSetMetaData = rs.getMetaData();
        int fieldCount = resultSetMetaData.getColumnCount();
        for (int i = 1; i <= fieldCount; ++i) {
            String fieldName = resultSetMetaData.getColumnName(i).toUpperCase(Locale.ROOT);
            int colType = resultSetMetaData.getColumnType(i);
            FieldColumn col = new FieldColumn();
            col.setName(fieldName);
            String colTypeName = resultSetMetaData.getColumnTypeName(i);
            // Integer NUMBER columns are typed by precision. For example, NUMBER(19,0) gives 11,
            // which getFieldSqlVal reads with getLong, and NUMBER(10,0) gives 9, read with
            // getObject; above 19 digits no type is set here.
            if (colType == Types.NUMERIC && "NUMBER".equals(colTypeName) && resultSetMetaData.getScale(i) == 0) {
                int precision = resultSetMetaData.getPrecision(i);
                if (precision > 10 && precision <= 19) {
                    col.setType(11);
                } else if (precision <= 10) {
                    col.setType(9);
                }
            } else {
                col.setType(KSQLDataType.javaSqlType2KSQLDataType(colType));
            }
            col.setIndex(i);
            columnMap.put(fieldName, col);
        }
        return columnMap;
    }

    /**
     * Turns one fetched row into at most one DELETE and records the row's key for main tables, so
     * that child tables can be filtered.
     */
    private void appendDeleteSql(StringBuilder ksqlStringBuilder, ResultSet resultSet, DbMetadataTable curDatabaseTable, String exTableName) throws SQLException {
        String curTableName = getCurTableName(curDatabaseTable, exTableName);
        DbMetadataColumn primaryKeyColumn = curDatabaseTable.getPrimaryKey();
        String primaryKeyName = primaryKeyColumn.getName().toUpperCase(Locale.ROOT);
        StringBuilder delSqlSb = new StringBuilder("DELETE FROM ").append(curTableName).append(" WHERE ");

        DbMetadataRelation parentRelation = curDatabaseTable.getParentRelation();

        // The name check covers any table ending in _L, including an extension whose group is L;
        // such rows are deleted by parent key with no dedupe, one statement per row.
        if (curTableName.endsWith("_L")) { //是多语言表

            delSqlSb.append(getDelWhereByParentPkColumn(curTableName, resultSet, parentRelation, true));
            delSqlSb.append(";");
            ksqlStringBuilder.append(delSqlSb);
        } else {
            FieldColumn column = curTableFieldColumn.get(primaryKeyName);
            int columnType = column.getType();
            Object fieldSqlVal = getFieldSqlVal(resultSet, primaryKeyName, columnType);
            // A child table deletes by the parent key column: the first row for each parent id
            // writes the statement, and later rows only record their own key.
            if (!ObjectUtils.isEmpty(parentRelation)) {
                StringBuilder delWhereByParentPkColumn = getDelWhereByParentPkColumn(curTableName, resultSet, parentRelation, false);
                // Empty means this parent id already has a statement; returning here also skips
                // the line break.
                if (StringUtils.isEmpty(delWhereByParentPkColumn.toString())) {
                    addTableColumnIdListMap(exTableName, curTableName, fieldSqlVal);
                    return;
                }
                ksqlStringBuilder.append(delSqlSb).append(delWhereByParentPkColumn).append(";");
            } else {
                // A table without a parent is deleted row by row on its own key, e.g. DELETE FROM
                // T_X WHERE FID = 5;
                ksqlStringBuilder.append(delSqlSb).append(primaryKeyName).append(" = ").append(fieldSqlVal).append(";");
            }

            addTableColumnIdListMap(exTableName, curTableName, fieldSqlVal);

        }
        ksqlStringBuilder.append("\r\n");
    }

    /**
     * Only main-table keys are recorded, under the upper-case table name that child lookups use.
     */
    private void addTableColumnIdListMap(String exTableName, String curTableName, Object fieldSqlVal) {
        if (StringUtils.isEmpty(exTableName)) {
            tablePkColumnIdListMap.putIfAbsent(curTableName, new ArrayList<>(10));
            tablePkColumnIdListMap.get(curTableName).add(fieldSqlVal);
        }
    }

    /**
     * Builds PARENTKEY = value from the row's parent-key column, which therefore must be in the
     * SELECT, or the type lookup returns null. It returns an empty builder when the value was
     * already used for this table, unless the table is multi-language.
     */
    private StringBuilder getDelWhereByParentPkColumn(String curTableName, ResultSet resultSet, DbMetadataRelation parentRelation, boolean isMulLangTable) throws SQLException {
        StringBuilder delWhereSb = new StringBuilder();
        curTableVsIdSetMap.putIfAbsent(curTableName, new HashSet<>(16));
        Set<Object> parentIdSet = curTableVsIdSetMap.get(curTableName);
        DbMetadataColumn parentPrimaryKeyColumn = parentRelation.getParentTable().getPrimaryKey();

        String parentPrimaryColumnName = parentPrimaryKeyColumn.getName().toUpperCase(Locale.ROOT);
        FieldColumn column = curTableFieldColumn.get(parentPrimaryColumnName);
        int columnType = column.getType();
        Object fieldSqlVal = getFieldSqlVal(resultSet, parentPrimaryColumnName, columnType);

        if (CollectionUtils.isEmpty(parentIdSet) || !parentIdSet.contains(fieldSqlVal) || isMulLangTable) {
            delWhereSb.append(parentPrimaryColumnName).append(" = ").append(fieldSqlVal);

            parentIdSet.add(fieldSqlVal);
        }
        return delWhereSb;
    }

    /**
     * Renders a column value as a SQL literal by type code: null becomes NULL, 10 and 11 a long,
     * 14 a double, 0, 1 and 3 a quoted string, and anything else the driver's object.
     */
    private Object getFieldSqlVal(ResultSet resultSet, String columnName, int columnDbType) throws SQLException {
        Object columnValue = resultSet.getObject(columnName);
        if (columnValue == null) {
            return "NULL";
        }
        switch (columnDbType) {
            case 10:
            case 11:
                columnValue = resultSet.getLong(columnName);
                break;
            case 14:
                columnValue = resultSet.getDouble(columnName);
                break;
            case 0:
            case 1:
            case 3:
                String columnVal = resultSet.getString(columnName);
                // An empty string is written as a one-space literal rather than two bare quotes.
                if (StringUtils.isEmpty(columnVal)) {
                    return "' '";
                }
                // 单引号转义，避免生成的sql被值截断
                return "'" + columnVal.replace("'", "''") + "'";
            default:
                columnValue = resultSet.getObject(columnName);
                break;
        }

        return columnValue;
    }

    /**
     * Example: T_X, [FID, FNUMBER] and fid = 1 give SELECT FID,FNUMBER FROM T_X WHERE fid = 1;
     * only WHERE or where in that exact case is recognised, and a trailing semicolon is added if
     * missing.
     */
    private String getTableQuerySql(String tableName, List<String> columnNameList, String whereStr) {
        String sql = "SELECT " + Joiner.on(',').join(columnNameList) + " FROM " + tableName;
        if (whereStr.trim().startsWith("WHERE") || whereStr.trim().startsWith("where")) {
            sql = sql + " " + whereStr;
        } else {
            sql = sql + " WHERE " + whereStr;
        }

        if (!sql.endsWith(";")) {
            sql = sql + ";";
        }
        return sql;
    }

    /**
     * Resolves the entity's ORM database metadata and remembers its route key for later queries;
     * the cast requires the data manager to be a DataManagerImplement.
     */
    private DbMetadataTableCollection analysisEntityDbDataBaseTables(String entityNumber) {
        // 获取实体对应的所有表
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        IDataManager dataManager = DataManagerUtils.getDataManager(mainEntityType);
        DataManagerImplement dataManagerImplement = (DataManagerImplement) dataManager;
        DbMetadataDatabase database = dataManagerImplement.getDatabase();
        dbRouteKey = mainEntityType.getDBRouteKey();
        return database.getTables();
    }

    /**
     * Built lazily once per instance, so dbRouteKey must already be set.
     */
    private DBRoute getDbRoute() {
        if (dbRoute != null) {
            return dbRoute;
        }
        dbRoute = DBRoute.of(dbRouteKey);
        return dbRoute;
    }
}
