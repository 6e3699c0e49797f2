/*
 * Given an entity number, finds the matching entity rows together with their app and cloud
 * numbers. For each entity it lists the physical tables and the columns of each table. Tables come
 * first from the ORM database metadata of the entity. Split tables declared in the runtime entity
 * metadata are then appended, but only if the database reports columns for them. Column display
 * names come from a map of field alias to localized property name, falling back to the column
 * name. Table names are tracked in lower case across both sources so the same table is not listed
 * twice. Failures are logged as warnings and whatever was collected so far is returned.
 */
package kd.mpscmm.msplan.webapi.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.DbMetadataTableCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 实体表查询业务封装。
 */
public class EntityTableService {

    /**
     * Only warnings are logged, with the exception message but no stack trace.
     */
    private static final Logger LOG = Logger.getLogger(EntityTableService.class.getName());
    
    /**
     * One entry per physical table. parentTable is set only for split tables, to their base table
     * name, and stays null for tables taken from ORM metadata.
     */
    public static class TableInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String entityNumber;
        private String entityName;
        private String appNumber;
        private String appName;
        private String cloudNumber;
        private String tableName;
        private String dbRouteKey;
        private String primaryKey;
        private String parentTable;
        private List<ColumnInfo> columns;

        public String getEntityNumber() {
            return entityNumber;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public String getEntityName() {
            return entityName;
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        public String getAppNumber() {
            return appNumber;
        }

        public void setAppNumber(String appNumber) {
            this.appNumber = appNumber;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getCloudNumber() {
            return cloudNumber;
        }

        public void setCloudNumber(String cloudNumber) {
            this.cloudNumber = cloudNumber;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public String getDbRouteKey() {
            return dbRouteKey;
        }

        public void setDbRouteKey(String dbRouteKey) {
            this.dbRouteKey = dbRouteKey;
        }

        public String getPrimaryKey() {
            return primaryKey;
        }

        public void setPrimaryKey(String primaryKey) {
            this.primaryKey = primaryKey;
        }

        public String getParentTable() {
            return parentTable;
        }

        public void setParentTable(String parentTable) {
            this.parentTable = parentTable;
        }

        public List<ColumnInfo> getColumns() {
            return columns;
        }

        public void setColumns(List<ColumnInfo> columns) {
            this.columns = columns;
        }
    }

    public static class ColumnInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String columnName;
        private String displayName;

        public ColumnInfo() {
        }

        public ColumnInfo(String columnName, String displayName) {
            this.columnName = columnName;
            this.displayName = displayName;
        }

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * 根据实体标识精确查询表信息。
     *
     * @param entityNumber 实体标识
     * @return 表信息列表
     */
    public List<TableInfo> queryByEntity(String entityNumber) {
        // A blank number is rejected with a localized IllegalArgumentException before any query
        // runs.
        if (StringUtils.isBlank(entityNumber)) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("entityNumber 不能为空", "EntityTableService_0",
                            "mpscmm-msplan-webapi"));
        }

        // Exact match on the entity number. When no row matches, the result is an empty list.
        QFilter filter = new QFilter("number", "=", entityNumber);
        return queryEntities(filter);
    }

    /**
     * Tables are appended entity by entity, in the order the query returns the entities.
     */
    private List<TableInfo> queryEntities(QFilter filter) {
        List<TableInfo> results = new ArrayList<>();

        // 查询实体信息
        DynamicObjectCollection entities = QueryServiceHelper.query(
                "bos_entityobject",
                "id, number, name, bizappid.number, bizappid.name, bizappid.bizcloud.number",
                filter.toArray(),
                "");

        for (DynamicObject entity : entities) {
            // The id, not the number, is what the metadata cache lookup uses.
            String entityId = entity.getString("id");
            String entityNumber = entity.getString("number");
            String entityName = entity.getString("name");
            String appNumber = entity.getString("bizappid.number");
            String appName = entity.getString("bizappid.name");
            String cloudNumber = entity.getString("bizappid.bizcloud.number");

            List<TableInfo> entityTables = getEntityTables(entityId, entityNumber, entityName, appNumber, appName, cloudNumber);
            results.addAll(entityTables);
        }

        return results;
    }

    /**
     * The list is filled in place, so an exception part-way through still returns the tables added
     * before it. A caller cannot tell a failure from an entity with fewer tables.
     */
    private List<TableInfo> getEntityTables(String entityId, String entityNumber, String entityName,
                                             String appNumber, String appName, String cloudNumber) {
        List<TableInfo> tables = new ArrayList<>();

        try {
            // 获取实体元数据
            MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entityId);
            // An id the cache cannot resolve yields an empty list.
            if (mainEntity == null) {
                return tables;
            }

            // 构建 alias -> displayName 映射
            Map<String, String> aliasMap = buildAliasMap(mainEntity);

            // 获取数据库表信息
            DataManagerImplement dataManager = (DataManagerImplement) DataManagerUtils.getDataManager(mainEntity);
            // The cast assumes the ORM's standard data manager. Any other implementation throws
            // ClassCastException, which is caught and logged below.
            DbMetadataDatabase database = dataManager.getDatabase();
            DbMetadataTableCollection tableCollection = database.getTables();

            // The main entity's route key is recorded for every table, split tables included.
            String dbRouteKey = mainEntity.getDBRouteKey();

            // 已收集的表名（小写），避免与拆分表重复
            Set<String> existingTables = new HashSet<>();

            for (DbMetadataTable table : tableCollection) {
                String tableName = table.getName();

                // 跳过以_l或_lk结尾的表
                if (tableName.toLowerCase().endsWith("_l") || tableName.toLowerCase().endsWith("_lk")) {
                    continue;
                }

                // 构建 TableInfo
                TableInfo tableInfo = new TableInfo();
                tableInfo.setEntityNumber(entityNumber);
                tableInfo.setEntityName(entityName);
                tableInfo.setAppNumber(appNumber);
                tableInfo.setAppName(appName);
                tableInfo.setCloudNumber(cloudNumber);
                tableInfo.setTableName(tableName);
                tableInfo.setDbRouteKey(dbRouteKey);
                // An empty string, not null, marks a table that has no primary key.
                tableInfo.setPrimaryKey(table.getPrimaryKey() != null ? table.getPrimaryKey().getName() : "");

                // 构建列信息
                List<ColumnInfo> columns = new ArrayList<>();
                for (DbMetadataColumn column : table.getColumns()) {
                    String colName = column.getName();
                    // The map lookup is case-sensitive, so a column gets a display name only when
                    // its name matches a property alias exactly.
                    String displayName = aliasMap.getOrDefault(colName, colName);
                    columns.add(new ColumnInfo(colName, displayName));
                }
                tableInfo.setColumns(columns);

                tables.add(tableInfo);
                // Recorded in lower case so that a split table whose name differs only in case
                // counts as already collected.
                existingTables.add(tableName.toLowerCase());
            }

            // 查询 EntityMetadata 获取拆分表（SplitTables）
            addSplitTables(tables, entityNumber, entityName, appNumber, appName, cloudNumber,
                    dbRouteKey, aliasMap, existingTables);

        } catch (Exception e) {
            LOG.warning("getEntityTables error for " + entityNumber + ": " + e.getMessage());
        }

        return tables;
    }

    /**
     * 从 EntityMetadata 中获取拆分表（SplitTable），作为补充数据返回。
     *
     * @param tables          已有的表列表（会被追加元素）
     * @param existingTables  已收集的表名集合（小写），用于去重
     */
    private void addSplitTables(List<TableInfo> tables, String entityNumber, String entityName,
                                 String appNumber, String appName, String cloudNumber,
                                 String dbRouteKey, Map<String, String> aliasMap,
                                 Set<String> existingTables) {
        // Any exception stops the remaining split tables, but those already appended stay in the
        // caller's list.
        try {
            // 通过 MetadataDao 获取 EntityMetadata
            String metaId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
            // An entity with no runtime metadata id contributes no split tables.
            if (StringUtils.isBlank(metaId)) {
                return;
            }
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(metaId, MetaCategory.Entity);
            if (entityMetadata == null) {
                return;
            }

            List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
            if (entityList == null) {
                return;
            }

            // The entities of the metadata are scanned. Those without a table name or without
            // split tables are skipped, and so is each split table whose suffix is blank.
            for (Entity<?, ?> entity : entityList) {
                String baseTableName = entity.getTableName();
                if (StringUtils.isBlank(baseTableName)) {
                    continue;
                }

                List<SplitTable> splitTables = entity.getSplitTables();
                if (splitTables == null || splitTables.isEmpty()) {
                    continue;
                }

                for (SplitTable st : splitTables) {
                    String suffix = st.getSuffix();
                    if (StringUtils.isBlank(suffix)) {
                        continue;
                    }

                    // 拼接拆分表名 = 基础表名 + "_" + suffix
                    String splitTableName = baseTableName + "_" + suffix;

                    // 如果该拆分表名已收集，跳过（防止重复）
                    if (existingTables.contains(splitTableName.toLowerCase())) {
                        continue;
                    }

                    // 验证拆分表存在，并获取列信息
                    List<ColumnInfo> columns = getTableColumns(dbRouteKey, splitTableName, aliasMap);
                    if (columns == null) {
                        // 无法获取列信息时不添加
                        LOG.warning("addSplitTables: 无法获取拆分表列信息: " + splitTableName);
                        continue;
                    }

                    // 获取主键 - 使用 DB.getPrimaryKeys
                    String primaryKey = "";
                    try {
                        // Only the first name returned is kept, so a composite key is reported by
                        // one column. A lookup failure leaves an empty string.
                        List<String> pks = DB.getPrimaryKeys(DBRoute.of(dbRouteKey), splitTableName);
                        if (pks != null && !pks.isEmpty()) {
                            primaryKey = pks.get(0);
                        }
                    } catch (Exception ignored) {
                        // 获取主键失败时使用空字符串
                    }

                    TableInfo tableInfo = new TableInfo();
                    tableInfo.setEntityNumber(entityNumber);
                    tableInfo.setEntityName(entityName);
                    tableInfo.setAppNumber(appNumber);
                    tableInfo.setAppName(appName);
                    tableInfo.setCloudNumber(cloudNumber);
                    tableInfo.setTableName(splitTableName);
                    tableInfo.setDbRouteKey(dbRouteKey);
                    tableInfo.setPrimaryKey(primaryKey);
                    tableInfo.setParentTable(baseTableName);
                    tableInfo.setColumns(columns);

                    tables.add(tableInfo);
                    // Recorded so that a later entity declaring the same split table name is
                    // skipped.
                    existingTables.add(splitTableName.toLowerCase());
                }
            }
        } catch (Exception e) {
            LOG.warning("addSplitTables error for " + entityNumber + ": " + e.getMessage());
        }
    }

    /**
     * 通过数据库路由和表名获取列信息（通过 DB.getColumnNames 验证表存在性）。
     *
     * @param dbRouteKey 数据库路由键
     * @param tableName  物理表名
     * @param aliasMap   字段别名到显示名的映射
     * @return 列信息列表；无法获取列时返回 null
     */
    private List<ColumnInfo> getTableColumns(String dbRouteKey, String tableName, Map<String, String> aliasMap) {
        // Returns null, never an empty list, when the table has no readable columns or the lookup
        // throws. The caller uses that null to treat the table as absent.
        try {
            // 读取列名，失败或为空时视为表不存在
            List<String> colNames = DB.getColumnNames(DBRoute.of(dbRouteKey), tableName);
            if (colNames == null || colNames.isEmpty()) {
                return null;
            }

            List<ColumnInfo> columns = new ArrayList<>(colNames.size());
            for (String colName : colNames) {
                String displayName = aliasMap.getOrDefault(colName, colName);
                columns.add(new ColumnInfo(colName, displayName));
            }
            return columns;
        } catch (Exception e) {
            LOG.warning("getTableColumns error for " + tableName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Walks three levels: header fields, fields of each entry, and fields of each second-level
     * entry. Entry properties themselves contribute no alias; deeper levels are not visited. When
     * two properties share an alias, the one visited last wins. The display name falls back to the
     * property name when no localized name is set.
     */
    private Map<String, String> buildAliasMap(MainEntityType mainEntity) {
        Map<String, String> aliasMap = new HashMap<>();

        for (IDataEntityProperty prop : mainEntity.getProperties()) {
            if (prop instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) prop;
                for (IDataEntityProperty subProp : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
                    if (subProp instanceof EntryProp) {
                        // 二级子表
                        EntryProp subEntry = (EntryProp) subProp;
                        // The name test matches _lk anywhere in the name and applies only to
                        // second-level entries.
                        if (subEntry.getName().contains("_lk")) {
                            continue; // 跳过关联表
                        }
                        for (IDataEntityProperty deepProp : subEntry.getDynamicCollectionItemPropertyType().getProperties()) {
                            if (deepProp.getAlias() != null) {
                                String displayName = deepProp.getDisplayName() != null
                                        ? deepProp.getDisplayName().getLocaleValue()
                                        : deepProp.getName();
                                aliasMap.put(deepProp.getAlias(), displayName);
                            }
                        }
                    } else if (subProp.getAlias() != null) {
                        String displayName = subProp.getDisplayName() != null
                                ? subProp.getDisplayName().getLocaleValue()
                                : subProp.getName();
                        aliasMap.put(subProp.getAlias(), displayName);
                    }
                }
            } else if (prop.getAlias() != null) {
                String displayName = prop.getDisplayName() != null
                        ? prop.getDisplayName().getLocaleValue()
                        : prop.getName();
                aliasMap.put(prop.getAlias(), displayName);
            }
        }

        return aliasMap;
    }
}
