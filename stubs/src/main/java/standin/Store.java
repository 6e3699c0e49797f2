/*
 * Stand-in for the host platform's data layer: one H2 database (JDBC URL from the setting host.db.url, in memory by
 * default) holding every entity's physical tables as its metadata declares them, so the ORM helpers and the SQL-level
 * helpers see the same rows. It also keeps bos_entityobject and the meta route's table dictionary in step with the
 * metadata files on the classpath.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;

public final class Store {

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static Connection connection;

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** 数据库连接（首次使用时按元数据建表） */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                // The default URL names an in-memory H2 database that DB_CLOSE_DELAY=-1 keeps open
                // only until the JVM exits, so every stored row is lost on restart, unlike the
                // platform's database, which keeps its data.
                connection = DriverManager.getConnection(System.getProperty("host.db.url", "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1"));
                init();
            } catch (SQLException e) {
                connection = null;
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** classpath 上 metadata 目录中的全部实体 */
    public static List<String> entityNumbers() {
        List<String> numbers = new ArrayList<>();
        for (String file : resourceNames("metadata")) {
            if (file.endsWith(".json")) {
                numbers.add(file.substring(0, file.length() - 5));
            }
        }
        return numbers;
    }

    /** classpath 上某目录（各个类路径根下合并）中的文件名 */
    public static List<String> resourceNames(String dir) {
        TreeSet<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(Store.class.getClassLoader().getResources(dir))) {
                if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            String name = entry.getName();
                            if (name.startsWith(dir + "/") && name.indexOf('/', dir.length() + 1) < 0 && !entry.isDirectory()) {
                                names.add(name.substring(dir.length() + 1));
                            }
                        }
                    }
                } else {
                    String[] files = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)).list();
                    names.addAll(Arrays.asList(files == null ? new String[0] : files));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    private static void init() throws SQLException {
        List<MainEntityType> types = new ArrayList<>();
        for (String number : entityNumbers()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(number);
            types.add(type);
            createTables(type, null);
        }
        execute("CREATE TABLE IF NOT EXISTS T_META_TABLEDICTION (FTABLENAME VARCHAR, FMAINENTITYID VARCHAR)");
        execute("CREATE TABLE IF NOT EXISTS T_META_ENTITYINFO (FENTITYID VARCHAR, FENTITYKEY VARCHAR)");
        execute("DELETE FROM T_META_TABLEDICTION");
        execute("DELETE FROM T_META_ENTITYINFO");
        Map<String, DynamicObject> clouds = byNumber("bos_devportal_bizcloud");
        Map<String, DynamicObject> apps = byNumber("bos_devportal_bizapp");
        for (MainEntityType type : types) {
            execute("INSERT INTO T_META_ENTITYINFO VALUES (?, ?)", type.getName(), type.getName());
            for (String table : tableNames(type, new ArrayList<>())) {
                execute("INSERT INTO T_META_TABLEDICTION VALUES (?, ?)", table, type.getName());
            }
            DynamicObject entityObject = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
            entityObject.set("id", type.getName());
            entityObject.set("number", type.getName());
            entityObject.set("name", type.getDisplayName() == null ? type.getName() : type.getDisplayName().getLocaleValue());
            JSONObject app = type.getApp();
            if (app != null) {
                DynamicObject cloud = clouds.computeIfAbsent(app.getString("cloud"), k -> saveNew("bos_devportal_bizcloud", k, k));
                DynamicObject bizApp = apps.computeIfAbsent(app.getString("number"),
                        k -> saveNew("bos_devportal_bizapp", k, app.getString("name")));
                bizApp.set("bizcloud", cloud);
                save(bizApp);
                entityObject.set("bizappid", bizApp);
            }
            save(entityObject);
        }
    }

    private static Map<String, DynamicObject> byNumber(String entity) {
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject obj : loadAll(EntityMetadataCache.getDataEntityType(entity))) {
            map.put(obj.getString("number"), obj);
        }
        return map;
    }

    private static DynamicObject saveNew(String entity, String number, String name) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("number", number);
        obj.set("name", name);
        save(obj);
        return obj;
    }

    /** 实体（含分录、分表）的全部物理表；有多语言字段的表另有多语言表 "表名_L" */
    private static List<String> tableNames(DynamicObjectType type, List<String> names) {
        names.addAll(tables(type).keySet());
        for (IDataEntityProperty property : type.getProperties()) {
            // The "_L" name only goes into T_META_TABLEDICTION: createTables makes no "_L" table,
            // so a multi-language field's column sits in the entity's own table here, whereas the
            // platform keeps such text per language in the "_L" table.
            if (property instanceof MuliLangTextProp && !names.contains(type.getAlias().toUpperCase() + "_L")) {
                names.add(type.getAlias().toUpperCase() + "_L");
            }
            if (property instanceof DynamicCollectionProperty) {
                tableNames(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), names);
            }
        }
        return names;
    }

    /** 实体（或分录）主表中的列属性（主键、父主键除外） */
    public static List<DynamicProperty> baseColumns(DynamicObjectType type) {
        return tables(type).get(type.getAlias().toUpperCase());
    }

    /** 表名 -> 该表中的列属性（主键除外）；分表为 "表名_分组" */
    private static Map<String, List<DynamicProperty>> tables(DynamicObjectType type) {
        Map<String, List<DynamicProperty>> tables = new LinkedHashMap<>();
        tables.put(type.getAlias().toUpperCase(), new ArrayList<>());
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty || property.getAlias() == null || "id".equals(property.getName())) {
                continue;
            }
            String group = property.getTableGroup();
            String table = (group.isEmpty() ? type.getAlias() : type.getAlias() + "_" + group).toUpperCase();
            tables.computeIfAbsent(table, k -> new ArrayList<>()).add((DynamicProperty) property);
        }
        return tables;
    }

    private static String pkColumn(DynamicObjectType type) {
        return type.getPrimaryKey().getAlias().toUpperCase();
    }

    private static String sqlType(DynamicProperty property) {
        Class<?> type = property instanceof BasedataProp
                ? EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()).getPrimaryKey().getPropertyType()
                : property.getPropertyType();
        if (type == Long.class) {
            return "BIGINT";
        } else if (type == Integer.class) {
            return "INT";
        } else if (type == BigDecimal.class) {
            return "DECIMAL(23,10)";
        } else if (type == Date.class) {
            return "TIMESTAMP";
        } else if (type == Boolean.class) {
            return "CHAR(1)";
        }
        return isClob(property) ? "CLOB" : "VARCHAR";
    }

    private static boolean isClob(DynamicProperty property) {
        return property instanceof FieldProp && ((FieldProp) property).isClob();
    }

    private static void createTables(DynamicObjectType type, DynamicObjectType parent) throws SQLException {
        String pk = pkColumn(type);
        String pkType = sqlType((DynamicProperty) type.getPrimaryKey());
        for (Map.Entry<String, List<DynamicProperty>> table : tables(type).entrySet()) {
            String name = table.getKey();
            execute("CREATE TABLE IF NOT EXISTS " + name + " (" + pk + " " + pkType + " PRIMARY KEY)");
            if (parent != null && name.equalsIgnoreCase(type.getAlias())) {
                execute("ALTER TABLE " + name + " ADD COLUMN IF NOT EXISTS " + pkColumn(parent) + " "
                        + sqlType((DynamicProperty) parent.getPrimaryKey()));
            }
            for (DynamicProperty property : table.getValue()) {
                String column = property.getAlias().toUpperCase();
                execute("ALTER TABLE " + name + " ADD COLUMN IF NOT EXISTS " + column + " " + sqlType(property));
                if (property.getDisplayName() != null) {
                    execute("COMMENT ON COLUMN " + name + "." + column + " IS '"
                            + property.getDisplayName().getLocaleValue().replace("'", "''") + "'");
                }
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                createTables(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), type);
            }
        }
    }

    private static void execute(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        }
    }

    /** 按主键加载；不存在时为 null */
    public static synchronized DynamicObject load(DynamicObjectType type, Object pk) {
        Object key;
        try {
            key = ((DynamicProperty) type.getPrimaryKey()).convert(pk);
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
        try {
            List<DynamicObject> rows = readRows(type, pkColumn(type), key, null);
            return rows.isEmpty() ? null : rows.get(0);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 加载实体的全部数据 */
    public static synchronized List<DynamicObject> loadAll(DynamicObjectType type) {
        try {
            return readRows(type, null, null, null);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<DynamicObject> readRows(DynamicObjectType type, String column, Object value, DynamicObjectCollection into)
            throws SQLException {
        connection();
        String pk = pkColumn(type);
        String order = type.getProperty("seq") != null ? "FSEQ, " + pk : pk;
        List<DynamicObject> rows = new ArrayList<>();
        String sql = "SELECT * FROM " + type.getAlias() + (column == null ? "" : " WHERE " + column + " = ?") + " ORDER BY " + order;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            if (column != null) {
                statement.setObject(1, value);
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    DynamicObject row = into == null ? new DynamicObject(type) : into.addNew();
                    row.set("id", rs.getObject(pk));
                    rows.add(row);
                }
            }
        }
        for (DynamicObject row : rows) {
            for (Map.Entry<String, List<DynamicProperty>> table : tables(type).entrySet()) {
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT * FROM " + table.getKey() + " WHERE " + pk + " = ?")) {
                    statement.setObject(1, row.getPkValue());
                    try (ResultSet rs = statement.executeQuery()) {
                        boolean found = rs.next();
                        for (DynamicProperty property : table.getValue()) {
                            row.set(property.getName(), found ? fromSql(property, rs, property.getAlias()) : null);
                        }
                    }
                }
            }
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof DynamicCollectionProperty) {
                    DynamicObjectCollection children = row.getDynamicObjectCollection(property.getName());
                    children.clear();
                    readRows(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), pk, row.getPkValue(), children);
                }
            }
        }
        return rows;
    }

    private static Object fromSql(DynamicProperty property, ResultSet rs, String column) throws SQLException {
        Object value = isClob(property) || property.getPropertyType() == String.class ? rs.getString(column) : rs.getObject(column);
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        } else if (value instanceof BigDecimal) {
            BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
            return number.scale() < 0 ? number.setScale(0) : number;
        } else if (property instanceof BasedataProp && (value == null || Long.valueOf(0L).equals(value) || "".equals(value))) {
            return null;
        }
        return value;
    }

    private static Object toSql(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** 保存（新增或覆盖）实体数据及其分录；新对象在此分配主键 */
    public static synchronized void save(DynamicObject obj) {
        try {
            connection();
            writeRow(obj, null, null);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeRow(DynamicObject row, String parentColumn, Object parentPk) throws SQLException {
        DynamicObjectType type = row.getDynamicObjectType();
        Object pk = row.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            row.set("id", newId());
            pk = row.getPkValue();
        }
        String pkColumn = pkColumn(type);
        for (Map.Entry<String, List<DynamicProperty>> table : tables(type).entrySet()) {
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            columns.add(pkColumn);
            values.add(pk);
            if (parentColumn != null && table.getKey().equalsIgnoreCase(type.getAlias())) {
                columns.add(parentColumn);
                values.add(parentPk);
            }
            for (DynamicProperty property : table.getValue()) {
                columns.add(property.getAlias().toUpperCase());
                values.add(toSql(row.get(property instanceof BasedataProp ? property.getName() + "_id" : property.getName())));
            }
            execute("MERGE INTO " + table.getKey() + " (" + String.join(",", columns) + ") KEY(" + pkColumn + ") VALUES ("
                    + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                deleteRows(itemType, pkColumn, pk);
                int seq = 0;
                for (DynamicObject child : row.getDynamicObjectCollection(property.getName())) {
                    seq++;
                    if (itemType.getProperty("seq") != null && child.get("seq") == null) {
                        child.set("seq", seq);
                    }
                    writeRow(child, pkColumn, pk);
                }
            }
        }
    }

    /** 删除实体数据及其分录 */
    public static synchronized void delete(DynamicObjectType type, Object pk) {
        try {
            connection();
            deleteRows(type, pkColumn(type), pk);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deleteRows(DynamicObjectType type, String column, Object value) throws SQLException {
        String pk = pkColumn(type);
        List<Object> pks = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + pk + " FROM " + type.getAlias() + " WHERE " + column + " = ?")) {
            statement.setObject(1, value);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    pks.add(rs.getObject(1));
                }
            }
        }
        for (Object key : pks) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof DynamicCollectionProperty) {
                    deleteRows(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), pk, key);
                }
            }
            for (String table : tables(type).keySet()) {
                execute("DELETE FROM " + table + " WHERE " + pk + " = ?", key);
            }
        }
    }
}
