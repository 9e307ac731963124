/*
 * Stand-in ORM engine behind the platform helpers: one H2 database per account (data centre),
 * reached through JDBC, tables created from the entity metadata on first use. Objects are loaded
 * whole and filtered in Java with QFilter; saves write the main row, the <table>_L rows, the
 * multi-basedata rows (of a loaded value, only the rows removed from it are deleted) and the entry rows. An entity under base-data control also gets its control
 * tables <TABLE>USEREG, <TABLE>EXC and <TABLE>_U (FDATAID, FORGID). A new object's masterid, where
 * the entity has one, is its id. The JDBC URL comes from the system property hrcc.jdbc.url, where
 * {account} stands for the account id.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();
    private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();

    private EntityStore() {
    }

    /**
     * 当前账套的数据库连接
     */
    public static Connection connection() {
        String account = RequestContext.get().getAccountId();
        return CONNECTIONS.computeIfAbsent(account, key -> {
            String url = jdbcUrl(key);
            try {
                return DriverManager.getConnection(url, "sa", "");
            } catch (SQLException e) {
                throw new KDBizException("cannot open database " + url + ": " + e.getMessage());
            }
        });
    }

    /**
     * 账套数据库的 JDBC URL
     */
    public static String jdbcUrl(String account) {
        return System.getProperty("hrcc.jdbc.url", "jdbc:h2:./data/{account}").replace("{account}", account);
    }

    public static int execute(String sql, Object... params) {
        Connection connection = connection();
        synchronized (connection) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                return statement.executeUpdate();
            } catch (SQLException e) {
                throw new KDBizException(e.getMessage() + " SQL: " + sql);
            }
        }
    }

    public static List<Map<String, Object>> select(String sql, Object... params) {
        return query(sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * 执行查询并由 handler 读取结果集
     */
    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection connection = connection();
        synchronized (connection) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet rs = statement.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (Exception e) {
                throw new KDBizException(e.getMessage() + " SQL: " + sql);
            }
        }
    }

    private static void bind(PreparedStatement statement, Object... params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof Date && !(param instanceof Timestamp)
                    ? new Timestamp(((Date) param).getTime()) : param);
        }
    }

    /**
     * 按实体元数据建表（已建则补列）
     */
    public static MainEntityType ensureTables(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String key = RequestContext.get().getAccountId() + "/" + entityNumber;
        if (!CREATED.contains(key)) {
            // 并行任务首次使用同一实体时，等表与列建完再读写
            synchronized (CREATED) {
                if (!CREATED.contains(key)) {
                    createTables(type);
                    CREATED.add(key);
                }
            }
        }
        return type;
    }

    private static void createTables(EntityType type) {
        String pk = type.getPrimaryKey().getAlias();
        execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + pk + " BIGINT PRIMARY KEY)");
        if (type instanceof EntryType) {
            execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + parentKey(type) + " BIGINT");
            execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS FSEQ INT");
        }
        List<String> localeColumns = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                createTables((EntityType) ((EntryProp) property).getItemType());
            } else if (property instanceof MulBasedataProp) {
                execute("CREATE TABLE IF NOT EXISTS " + ((MulBasedataProp) property).getTableName()
                        + " (FPKID BIGINT PRIMARY KEY, " + pk + " BIGINT, FBASEDATAID BIGINT)");
            } else if (property instanceof MuliLangTextProp) {
                localeColumns.add(property.getAlias());
            } else if (property != type.getPrimaryKey()) {
                execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + property.getAlias() + " "
                        + sqlType((DynamicProperty) property));
            }
        }
        if (type instanceof MainEntityType && ((MainEntityType) type).isBaseDataCtrl()) {
            for (String suffix : new String[]{"USEREG", "EXC", "_U"}) {
                execute("CREATE TABLE IF NOT EXISTS " + type.getAlias().toUpperCase(Locale.ROOT) + suffix
                        + " (FDATAID BIGINT, FORGID BIGINT)");
            }
        }
        if (!localeColumns.isEmpty()) {
            String table = type.getAlias() + "_L";
            execute("CREATE TABLE IF NOT EXISTS " + table + " (FPKID BIGINT PRIMARY KEY, " + pk + " BIGINT, FLOCALEID VARCHAR(16))");
            for (String column : localeColumns) {
                execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " VARCHAR");
            }
        }
    }

    /**
     * 分录行中存上级主键的列：与上级表主键列同名（主实体 FID，分录 FENTRYID）
     */
    private static String parentKey(EntityType entryType) {
        return entryType.getParent().getPrimaryKey().getAlias();
    }

    private static String sqlType(DynamicProperty property) {
        switch (property.getDbType()) {
            case Types.BIGINT: return "BIGINT DEFAULT 0";
            case Types.INTEGER: return "INT DEFAULT 0";
            case Types.DECIMAL: return "DECIMAL(23,10) DEFAULT 0";
            case Types.CHAR: return "CHAR(1) DEFAULT '0'";
            case Types.TIMESTAMP: return "TIMESTAMP";
            default: return "VARCHAR DEFAULT ''";
        }
    }

    /**
     * 加载实体全部数据，按条件过滤并排序
     */
    public static List<DynamicObject> load(String entityNumber, QFilter[] filters, String orderBy) {
        MainEntityType type = ensureTables(entityNumber);
        List<DynamicObject> objects = build(type, select("SELECT * FROM " + type.getAlias()));
        List<DynamicObject> result = objects.stream().filter(obj -> QFilter.testAll(filters, obj)).collect(Collectors.toList());
        sort(result, orderBy);
        return result;
    }

    /**
     * 按主键加载引用的基础资料；无元数据的实体只带主键
     */
    public static DynamicObject loadReference(String entityNumber, Object id) {
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0L || "".equals(id)) {
            return null;
        }
        if (!EntityMetadataCache.exists(entityNumber)) {
            DynamicObjectType type = new DynamicObjectType(entityNumber);
            LongProp pk = new LongProp();
            pk.setName("id");
            type.addProperty(pk);
            DynamicObject obj = new DynamicObject(type);
            obj.set("id", id);
            return obj;
        }
        MainEntityType type = ensureTables(entityNumber);
        List<DynamicObject> objects = build(type, select("SELECT * FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ?", id));
        return objects.isEmpty() ? null : objects.get(0);
    }

    private static List<DynamicObject> build(EntityType type, List<Map<String, Object>> rows) {
        List<DynamicObject> objects = new ArrayList<>(rows.size());
        if (rows.isEmpty()) {
            return objects;
        }
        String pkColumn = type.getPrimaryKey().getAlias();
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (IDataEntityProperty property : type.getProperties()) {
                if (!(property instanceof EntryProp || property instanceof MulBasedataProp || property instanceof MuliLangTextProp)) {
                    obj.set(property.getName(), fromColumn(property, row.get(property.getAlias().toUpperCase(Locale.ROOT))));
                }
            }
            objects.add(obj);
            byId.put(row.get(pkColumn), obj);
        }
        String ids = byId.keySet().stream().map(String::valueOf).collect(Collectors.joining(","));
        List<IDataEntityProperty> localeProps = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof MuliLangTextProp) {
                localeProps.add(property);
            } else if (property instanceof MulBasedataProp) {
                for (Map<String, Object> row : select("SELECT * FROM " + ((MulBasedataProp) property).getTableName()
                        + " WHERE " + pkColumn + " IN (" + ids + ") ORDER BY FPKID")) {
                    DynamicObjectCollection rowsOfObj = byId.get(row.get(pkColumn)).getDynamicObjectCollection(property.getName());
                    DynamicObject item = rowsOfObj.addNew();
                    item.set("id", row.get("FPKID"));
                    item.set("fbasedataid", fromColumn(((MulBasedataProp) property).getDynamicCollectionItemPropertyType()
                            .getProperty("fbasedataid"), row.get("FBASEDATAID")));
                }
                objects.forEach(obj -> ((MulBasedataDynamicObjectCollection) obj.getDynamicObjectCollection(property.getName())).markLoaded());
            } else if (property instanceof EntryProp) {
                EntityType entryType = (EntityType) ((EntryProp) property).getItemType();
                List<Map<String, Object>> entryRows = select("SELECT * FROM " + entryType.getAlias()
                        + " WHERE " + pkColumn + " IN (" + ids + ") ORDER BY FSEQ");
                List<DynamicObject> entries = build(entryType, entryRows);
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject parent = byId.get(entryRows.get(i).get(pkColumn));
                    entries.get(i).setParent(parent);
                    parent.getDynamicObjectCollection(property.getName()).add(entries.get(i));
                }
            }
        }
        if (!localeProps.isEmpty()) {
            for (Map<String, Object> row : select("SELECT * FROM " + type.getAlias() + "_L WHERE " + pkColumn + " IN (" + ids + ")")) {
                DynamicObject obj = byId.get(row.get(pkColumn));
                for (IDataEntityProperty property : localeProps) {
                    Object value = obj.getValues().get(property.getName());
                    LocaleString text = value instanceof LocaleString ? (LocaleString) value : new LocaleString();
                    text.put((String) row.get("FLOCALEID"), (String) row.get(property.getAlias().toUpperCase(Locale.ROOT)));
                    obj.set(property.getName(), text);
                }
            }
        }
        return objects;
    }

    private static Object fromColumn(IDataEntityProperty property, Object value) {
        if (property instanceof BooleanProp) {
            return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
        }
        if (property instanceof BasedataProp) {
            return value == null || ((Number) value).longValue() == 0L ? null : ((Number) value).longValue();
        }
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        return value;
    }

    private static Object toColumn(IDataEntityProperty property, Object value) {
        if (property instanceof BooleanProp) {
            return value instanceof Boolean ? ((Boolean) value ? "1" : "0")
                    : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString())) ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (property instanceof BasedataProp || property instanceof LongProp) {
            return value == null || "".equals(value) ? 0L : Long.valueOf(value.toString());
        }
        if (property instanceof IntegerProp) {
            return value == null || "".equals(value) ? 0 : Integer.valueOf(value.toString());
        }
        if (property instanceof DecimalProp) {
            return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }
        if (property instanceof DateTimeProp) {
            return value;
        }
        return value == null ? "" : value.toString();
    }

    /**
     * 保存对象（新对象分配主键），返回保存后的对象
     */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (!(obj.getDataEntityType() instanceof MainEntityType)) {
                throw new KDBizException("not an entity object: " + obj.getDataEntityType().getName());
            }
            ensureTables(obj.getDataEntityType().getName());
            saveRow((EntityType) obj.getDataEntityType(), obj, null, 0);
        }
        return objects;
    }

    private static void saveRow(EntityType type, DynamicObject obj, Object parentId, int seq) {
        Object id = obj.getPkValue();
        if (id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L) {
            id = ID.genLongId();
            obj.set("id", id);
        }
        if (type.getProperty("masterid") != null && obj.getLong("masterid") == 0L) {
            obj.set("masterid", id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        columns.add(type.getPrimaryKey().getAlias());
        params.add(Long.valueOf(id.toString()));
        if (type instanceof EntryType) {
            columns.add(parentKey(type));
            params.add(parentId);
            columns.add("FSEQ");
            params.add(seq);
        }
        Map<String, Object> values = obj.getValues();
        Map<String, LocaleString> localeValues = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = values.get(property.getName());
            if (property instanceof EntryProp) {
                deleteChildren((EntryProp) property, Collections.singletonList(id));
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    saveRow((EntityType) ((EntryProp) property).getItemType(), rows.get(i), id, i + 1);
                }
            } else if (property instanceof MulBasedataProp) {
                String table = ((MulBasedataProp) property).getTableName();
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                Set<Object> snapshot = rows instanceof MulBasedataDynamicObjectCollection
                        ? ((MulBasedataDynamicObjectCollection) rows).getSnapshotPkIds() : null;
                if (snapshot == null) {
                    execute("DELETE FROM " + table + " WHERE " + columns.get(0) + " = ?", id);
                } else {
                    Set<Object> kept = rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
                    snapshot.stream().filter(pkId -> !kept.contains(pkId)).forEach(pkId -> execute("DELETE FROM " + table + " WHERE FPKID = ?", pkId));
                }
                for (DynamicObject row : rows) {
                    Object baseId = row.getValues().get("fbasedataid");
                    baseId = baseId instanceof DynamicObject ? ((DynamicObject) baseId).getPkValue() : baseId == null ? row.get("fbasedataid_id") : baseId;
                    long pkId = row.getLong("id") == 0L ? ID.genLongId() : row.getLong("id");
                    row.set("id", pkId);
                    execute("MERGE INTO " + table + " (FPKID, " + columns.get(0) + ", FBASEDATAID) KEY (FPKID) VALUES (?, ?, ?)", pkId, id, baseId);
                }
                if (rows instanceof MulBasedataDynamicObjectCollection) {
                    ((MulBasedataDynamicObjectCollection) rows).markLoaded();
                }
            } else if (property instanceof MuliLangTextProp) {
                localeValues.put(property.getAlias(), value instanceof LocaleString ? (LocaleString) value
                        : value instanceof ILocaleString ? new LocaleString(((ILocaleString) value).getLocaleValue())
                        : new LocaleString(value == null ? null : value.toString()));
            } else if (property != type.getPrimaryKey()) {
                columns.add(property.getAlias());
                params.add(toColumn(property, value));
            }
        }
        execute("MERGE INTO " + type.getAlias() + " (" + String.join(",", columns) + ") KEY (" + columns.get(0) + ") VALUES ("
                + columns.stream().map(c -> "?").collect(Collectors.joining(",")) + ")", params.toArray());
        if (!localeValues.isEmpty()) {
            execute("DELETE FROM " + type.getAlias() + "_L WHERE " + columns.get(0) + " = ?", id);
            Set<String> langs = new HashSet<>();
            localeValues.values().forEach(text -> langs.addAll(text.keySet()));
            for (String lang : langs) {
                List<Object> langParams = new ArrayList<>();
                langParams.add(ID.genLongId());
                langParams.add(id);
                langParams.add(lang);
                localeValues.values().forEach(text -> langParams.add(text.get(lang)));
                execute("INSERT INTO " + type.getAlias() + "_L (FPKID, " + columns.get(0) + ", FLOCALEID, " + String.join(",", localeValues.keySet())
                        + ") VALUES (" + langParams.stream().map(p -> "?").collect(Collectors.joining(",")) + ")", langParams.toArray());
            }
        }
    }

    private static void deleteChildren(EntryProp entryProp, List<Object> parentIds) {
        EntityType entryType = (EntityType) entryProp.getItemType();
        String ids = parentIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        String entryPk = entryType.getPrimaryKey().getAlias();
        List<Object> entryIds = select("SELECT " + entryPk + " FROM " + entryType.getAlias() + " WHERE " + parentKey(entryType) + " IN (" + ids + ")")
                .stream().map(row -> row.get(entryPk)).collect(Collectors.toList());
        if (!entryIds.isEmpty()) {
            deleteRows(entryType, entryIds);
        }
    }

    /**
     * 按主键删除对象及其分录、多语言与多选基础资料行
     */
    public static int delete(String entityNumber, Object[] ids) {
        MainEntityType type = ensureTables(entityNumber);
        List<Object> idList = new ArrayList<>();
        for (Object id : ids) {
            idList.add(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : Long.valueOf(id.toString()));
        }
        return idList.isEmpty() ? 0 : deleteRows(type, idList);
    }

    private static int deleteRows(EntityType type, List<Object> ids) {
        String idText = ids.stream().map(String::valueOf).collect(Collectors.joining(","));
        boolean hasLocale = false;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                deleteChildren((EntryProp) property, ids);
            } else if (property instanceof MulBasedataProp) {
                execute("DELETE FROM " + ((MulBasedataProp) property).getTableName() + " WHERE " + type.getPrimaryKey().getAlias() + " IN (" + idText + ")");
            } else if (property instanceof MuliLangTextProp) {
                hasLocale = true;
            }
        }
        if (hasLocale) {
            execute("DELETE FROM " + type.getAlias() + "_L WHERE " + type.getPrimaryKey().getAlias() + " IN (" + idText + ")");
        }
        return execute("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " IN (" + idText + ")");
    }

    /**
     * 平铺查询：每个选择字段一列（列名即字段路径或别名），引用字段取主键，分录字段按分录行展开
     */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> objects = load(entityNumber, filters, null);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, String> aliasToPath = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                aliasToPath.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
            }
        }
        String collection = null;
        for (String path : aliasToPath.values()) {
            int dot = path.indexOf('.');
            IDataEntityProperty head = dot > 0 ? type.getProperty(path.substring(0, dot)) : null;
            if (head instanceof EntryProp || head instanceof MulBasedataProp) {
                collection = head.getName();
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityNumber);
        aliasToPath.keySet().forEach(alias -> {
            DynamicProperty property = new DynamicProperty();
            property.setName(alias);
            rowType.addProperty(property);
        });
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : objects) {
            List<DynamicObject> subRows = new ArrayList<>();
            if (collection != null) {
                subRows.addAll(obj.getDynamicObjectCollection(collection));
            }
            if (subRows.isEmpty()) {
                subRows.add(null);
            }
            for (DynamicObject subRow : subRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (Map.Entry<String, String> entry : aliasToPath.entrySet()) {
                    String path = entry.getValue();
                    Object source = obj;
                    if (collection != null && path.startsWith(collection + ".")) {
                        source = subRow;
                        path = path.substring(collection.length() + 1);
                    }
                    List<Object> values = new ArrayList<>();
                    QFilter.collect(source, path, values);
                    row.set(entry.getKey(), values.isEmpty() ? null : values.get(0));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        if (top > 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        return new DynamicObjectCollection(rowType, null, rows);
    }

    /**
     * 按 "字段 [asc|desc], ..." 排序
     */
    public static void sort(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> next = (a, b) -> {
                Object left = sortValue(a, words[0]);
                Object right = sortValue(b, words[0]);
                int result = left == null ? (right == null ? 0 : -1) : right == null ? 1 : QFilter.compareValues(left, right);
                return desc ? -result : result;
            };
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        objects.sort(comparator);
    }

    private static Object sortValue(DynamicObject obj, String path) {
        List<Object> values = new ArrayList<>();
        QFilter.collect(obj, path, values);
        return values.isEmpty() ? null : values.get(0);
    }
}
