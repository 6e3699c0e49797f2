/*
 * Exports the rows of a business entity and all its nested entry entities as SQL insert scripts,
 * and separately builds delete-and-insert statements for permission items. The core path checks
 * its input and resolves the entity in bos_entityobject, first by number and then by name. It then
 * maps code-style ids to primary keys and builds a column whitelist from the entity's table
 * metadata. Next it renders one IN-list literal and emits the main table before recursing through
 * the collection properties; each table group's script, plus any long-text XML files, is appended
 * to one shared KSQLExpResult. The permission path resolves codes to FIDs, queries perm_permitem
 * and concatenates the statements as text.
 */
package kd.mpscmm.msplan.webapi.service;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.DbMetadataTableCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sqlscript.BatchPreInsDataScriptBuilder;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.mpscmm.msplan.webapi.model.KSQLExpResult;
import kd.mpscmm.msplan.webapi.model.KSQLExpTable;

/**
 * <p>
 * SQL脚本导出服务
 * <ul>
 *   <li>核心导出：generate / generateResult</li>
 *   <li>权限项导出：generatePermItemSql</li>
 *   <li>BOS实体：bos_entityobject</li>
 * </ul>
 * </p>
 */
public class KSQLExpService {
    private static final Logger LOG = Logger.getLogger(KSQLExpService.class.getName());

    /** 权限项实体 */
    private static final String PERM_ENTITY = "perm_permitem";


    /* ========================================================================
     *  核心导出
     *  说明：根据实体编码和单据主键导出完整的 SQL 脚本
     * ======================================================================== */

    /**
     * <b>导出 SQL 脚本</b>（默认不生成批量 SQL，batchSize=500）
     * <ul>
     *   <li>内部方法：{@link #generateResult(String, List, boolean, int)}</li>
     * </ul>
     * @param entityNumber 实体编码
     * @param ids 主键 ID 列表
     * @return SQL 脚本
     */
    public String generate(String entityNumber, List<String> ids) {
        // batchSize is only read by the batch builder, so with genBatchSql false the 500 passed
        // here has no effect on the output.
        return generateResult(entityNumber, ids, false, 500).getSql();
    }

    /**
     * <b>导出 SQL 脚本</b>
     * @param entityNumber 实体编码
     * @param ids 主键 ID 列表
     * @param genBatchSql 是否生成批量 SQL
     * @param batchSize 批量大小
     * @return SQL 脚本
     */
    public String generate(String entityNumber, List<String> ids, boolean genBatchSql, int batchSize) {
        return generateResult(entityNumber, ids, genBatchSql, batchSize).getSql();
    }

    /**
     * <b>导出 SQL 结果</b>
     * @param entityNumber 实体编码
     * @param ids 主键 ID 列表
     * @param genBatchSql 是否生成批量 SQL
     * @param batchSize 批量大小
     * @return {@link KSQLExpResult}
     */
    public KSQLExpResult generateResult(String entityNumber, List<String> ids, boolean genBatchSql, int batchSize) {
        // ---- 参数校验 ----
        if (StringUtils.isBlank(entityNumber))
            throw new IllegalArgumentException(ResManager.loadKDString("entityNumber 不能为空", "KSQLExpService_0", "mpscmm-msplan-webapi"));
        if (ids == null || ids.isEmpty())
            throw new IllegalArgumentException(ResManager.loadKDString("ids 不能为空", "KSQLExpService_1", "mpscmm-msplan-webapi"));

        // ---- 解析实体 ----
        String[] resolved = resolveEntity(entityNumber);
        // Index 0 holds the entity id and index 1 its number; when neither lookup in resolveEntity
        // matches, both hold the raw input.
        String entityId = resolved[0];
        String realEntityNumber = resolved[1];
        LOG.info("[KSQLExpService] 输入=" + entityNumber + " -> entityId=" + entityId + ", entityNumber=" + realEntityNumber);

        // ---- 解析 ID（编码->ID）----
        List<String> resolvedIds = resolveIds(realEntityNumber, ids);

        // ---- 获取白名单 ----
        Map<String, Set<String>> allowedFieldsByTable = getAllowedFieldsByTable(entityId);

        // ---- 判断主键类型 ----
        IDataEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        // The key's JDBC type from java.sql.Types decides quoting: VARCHAR, NVARCHAR and CHAR keys
        // are always quoted.
        int pkDbType = entityType.getPrimaryKey().getDbType();
        boolean isStringPk = pkDbType == java.sql.Types.VARCHAR || 
                             pkDbType == java.sql.Types.NVARCHAR || 
                             pkDbType == java.sql.Types.CHAR;

        // ---- 构建 IN 条件值（字符串值中的单引号转义）----
        String idsStr = resolvedIds.stream()
                .map(id -> {
                    // Example: a string key O'Brien becomes 'O''Brien'; for a numeric key, 1001
                    // stays bare, while a value such as A1 that fails Long.parseLong is quoted, so
                    // ids 1001 and 1002 join to 1001,1002.
                    if (isStringPk) return "'" + String.valueOf(id).replace("'", "''") + "'";
                    try { Long.parseLong(id); return id; }
                    catch (NumberFormatException e) { return "'" + String.valueOf(id).replace("'", "''") + "'"; }
                })
                .collect(Collectors.joining(","));

        // ---- 生成 SQL 脚本 ----
        KSQLExpResult result = new KSQLExpResult();

        // 1. 主表
        processEntity(result, entityId, null, entityId, idsStr, allowedFieldsByTable,
                genBatchSql, batchSize);

        // 2. 明细表（递归）
        IDataEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
        // Entries are walked depth-first in property order, so each entry's script is followed
        // directly by the scripts of its own sub-entries.
        processEntryEntities(result, entityId, mainType, idsStr, allowedFieldsByTable,
                genBatchSql, batchSize);

        return result;
    }

    /**
     * 递归处理 parent 的所有分录子实体 (不处理*_lk属性)
     * @param result SQL脚本结果
     * @param mainEntityId 主实体Id
     * @param parentType 当前父实体 DataEntityType
     * @param idsStr IN 查询值
     * @param allowedFieldsByTable 白名单
     * @param genBatchSql 是否生成批量 SQL
     * @param batchSize 批量大小
     */
    private void processEntryEntities(KSQLExpResult result, String mainEntityId,
            IDataEntityType parentType, String idsStr,
            Map<String, Set<String>> allowedFieldsByTable, boolean genBatchSql, int batchSize) {
        // Only collection properties count as entries; scalar and reference properties are passed
        // over.
        for (IDataEntityProperty prop : parentType.getProperties()) {
            if (prop instanceof ICollectionProperty) {
                String propKey = prop.getName();
                // 跳过 _lk 后缀的属性
                if (propKey.endsWith("_lk")) continue;
                // 生成当前分录的 INSERT SQL
                processEntity(result, mainEntityId, parentType.getName(), propKey, idsStr,allowedFieldsByTable, genBatchSql, batchSize);
                // 递归处理子分录
                IDataEntityType childType = ((ICollectionProperty) prop).getItemType();
                // Recursion stops on its own when an item type has no collection properties left.
                processEntryEntities(result, mainEntityId, childType, idsStr,allowedFieldsByTable, genBatchSql, batchSize);
            }
        }
    }

    /**
     * 处理某个实体，生成 INSERT SQL 脚本（核心）
     * @param result 存放sql结果
     * @param mainEntityId 主实体Id
     * @param parentEntityId 父实体编码
     * @param entityPropKey 父实体属性key
     * @param idsStr IN 查询值
     * @param allowedFieldsByTable 白名单
     * @param genBatchSql 是否生成批量 SQL
     * @param batchSize 批量大小
     */
    private void processEntity(KSQLExpResult result, String mainEntityId, String parentEntityId, String entityPropKey,
            String idsStr, Map<String, Set<String>> allowedFieldsByTable, boolean genBatchSql, int batchSize) {
        // The main-table form is chosen when the parent or key is null or empty, or when the key
        // equals the main entity id, as in the first call from generateResult.
        KSQLExpTable expTable = (parentEntityId == null || parentEntityId.isEmpty()
                || entityPropKey == null || entityPropKey.isEmpty()
                || mainEntityId.equals(entityPropKey))
            ? new KSQLExpTable(mainEntityId)
            : new KSQLExpTable(mainEntityId, parentEntityId, entityPropKey);

        String where = expTable.getWhere(idsStr);
        // A blank where clause means this entity yields no SQL and no XML at all.
        if (StringUtils.isBlank(where)) return;

        // ---- 按表分组字段 ----
        List<KSQLExpTable.Field> fields = expTable.getFields();
        // LinkedHashMap keeps groups in the order their first field appears, so statements follow
        // field order; a null group folds into "", the base table.
        Map<String, List<KSQLExpTable.Field>> groupedFields = new LinkedHashMap<>();
        for (KSQLExpTable.Field field : fields) {
            String group = field.getTableGroup() == null ? "" : field.getTableGroup();
            groupedFields.computeIfAbsent(group, k -> new ArrayList<>()).add(field);
        }

        // ---- 为每个表组生成独立的 INSERT 语句 ----
        for (Map.Entry<String, List<KSQLExpTable.Field>> entry : groupedFields.entrySet()) {
            String tableGroup = entry.getKey();
            List<KSQLExpTable.Field> groupFields = entry.getValue();

            // Example: table T_DEMO with group L gives T_DEMO_L, while the "" group keeps T_DEMO.
            String tableName = StringUtils.isBlank(tableGroup)
                    ? expTable.tableName()
                    : expTable.tableName() + "_" + tableGroup;

            // ---- 白名单过滤 ----
            Set<String> tableAllowed = allowedFieldsByTable.getOrDefault(tableName.toLowerCase(Locale.ENGLISH), Collections.emptySet());
            // Example: fields FID, FNAME, FOLD against the allowed set {fid, fname} give
            // FID,FNAME; the comparison ignores case.
            String selectFields = groupFields.stream()
                    .map(KSQLExpTable.Field::getFieldName)
                    .filter(fn -> tableAllowed.isEmpty() || tableAllowed.contains(fn.toLowerCase(Locale.ENGLISH)))
                    .collect(Collectors.joining(","));
            // When no column of this group survives the filter, no statement is produced for that
            // table.
            if (StringUtils.isBlank(selectFields)) continue;

            try {
                // ---- 生成数据脚本 ----
                Map<String, Object> map;
                // Both builders receive the same arguments; the last one joins the route key and
                // the table name with a space.
                if (genBatchSql) {
                    BatchPreInsDataScriptBuilder batchBuilder = new BatchPreInsDataScriptBuilder(batchSize);
                    map = batchBuilder.genInsertSQLScript(
                            DBRoute.of(expTable.getDbRouteKey()), tableName, selectFields,
                            where, "", expTable.getDbRouteKey() + " " + tableName);
                } else {
                    PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
                    map = builder.genInsertSQLScript(
                            DBRoute.of(expTable.getDbRouteKey()), tableName, selectFields,
                            where, "", expTable.getDbRouteKey() + " " + tableName);
                }

                // ---- 追加 SQL ----
                String sql = (String) map.get("sql");
                // The builder's output map is read by the keys sql and xml; a blank sql is not
                // appended.
                if (StringUtils.isNotBlank(sql)) result.appendSql(sql);

                // ---- 处理 XML 结果（长文本字段）----
                Object xmlObj = map.get("xml");
                // The xml value is used only when it is a HashMap, and each of its entries becomes
                // one file whose content is the writer's text.
                if (xmlObj instanceof HashMap) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, StringWriter> xmlMap = (HashMap<String, StringWriter>) xmlObj;
                    for (Map.Entry<String, StringWriter> xmlEntry : xmlMap.entrySet()) {
                        String xmlFileName = xmlEntry.getKey();
                        String xmlContent = xmlEntry.getValue().toString();
                        result.addXmlFile(xmlFileName, xmlContent);
                        LOG.info("[KSQLExpService] 检测到长文本字段，生成 XML 文件: " + xmlFileName);
                    }
                }
            } catch (Exception e) {
                // A failure in any group aborts the whole export; scripts already appended to
                // result are not returned because the exception propagates.
                throw new RuntimeException(String.format(ResManager.loadKDString("生成脚本失败: %s", "KSQLExpService_2", "mpscmm-msplan-webapi"), e.getMessage()), e);
            }
        }
    }

    /* ========================================================================
     * 辅助方法
     * ======================================================================== */

    private List<String> resolveIds(String entityNumber, List<String> ids) {
        if (ids == null || ids.isEmpty()) return ids;

        // Only the first id decides the mode: ["1001", "ABC"] passes through unchanged, while
        // ["ABC", "1001"] queries both as codes.
        boolean isNumericId = true;
        try {
            Long.parseLong(ids.get(0).trim());
        } catch (NumberFormatException e) {
            isNumericId = false;
        }

        if (isNumericId) return ids;

        LOG.info("[KSQLExpService] 检测到编码输入，开始查询主键 ID: " + ids);
        List<String> resolvedIds = new ArrayList<>();
        // Trimmed values feed the query, but the numeric branch above returns the original
        // untrimmed list.
        Object[] numbers = ids.stream().map(String::trim).toArray();
        QFilter filter = new QFilter("number", "in", numbers);
        // Rows come back in query order, not input order, and codes with no match are dropped
        // without notice.
        DynamicObjectCollection collection = QueryServiceHelper.query(entityNumber, "id,number", filter.toArray(), "");

        if (collection != null) {
            for (DynamicObject obj : collection) {
                String id = obj.getString("id");
                String number = obj.getString("number");
                resolvedIds.add(id);
                LOG.info("[KSQLExpService] 编码 " + number + " -> ID " + id);
            }
        }

        // An error is raised only when none of the codes matched; a partial match returns just the
        // ids that were found.
        if (resolvedIds.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("根据编码 %s 未查到数据，请确认编码是否正确", "KSQLExpService_3", "mpscmm-msplan-webapi"), ids));
        }
        return resolvedIds;
    }

    /**
     * The number lookup is tried before the name lookup, any query exception is swallowed, and on
     * several matches the first row wins.
     */
    private String[] resolveEntity(String input) {
        try {
            QFilter filter = new QFilter("number", "=", input);
            DynamicObjectCollection collection = QueryServiceHelper.query("bos_entityobject", "id,number,name", filter.toArray());
            if (collection != null && !collection.isEmpty()) {
                DynamicObject obj = collection.get(0);
                return new String[]{obj.getString("id"), obj.getString("number")};
            }
        } catch (Exception ignored) {}

        try {
            QFilter filter = new QFilter("name", "=", input);
            DynamicObjectCollection collection = QueryServiceHelper.query("bos_entityobject", "id,number,name", filter.toArray());
            if (collection != null && !collection.isEmpty()) {
                DynamicObject obj = collection.get(0);
                LOG.info("[KSQLExpService] 通过名称'" + input + "'解析到实体编码: " + obj.getString("number"));
                return new String[]{obj.getString("id"), obj.getString("number")};
            }
        } catch (Exception ignored) {}

        // Falling back to the raw input means later metadata calls such as getDataEntityType
        // receive it unchanged as the entity id.
        LOG.warning("[KSQLExpService] 无法从 bos_entityobject 解析'" + input + "'，将直接作为 entityId 使用");
        return new String[]{input, input};
    }

    /**
     * Every table in the entity's data-manager database is collected, with its column names
     * lowercased for case-free matching.
     */
    private Map<String, Set<String>> getAllowedFieldsByTable(String entityId) {
        Map<String, Set<String>> tableFields = new HashMap<>();
        try {
            MainEntityType mainentity = EntityMetadataCache.getDataEntityType(entityId);
            DataManagerImplement dataManager = (DataManagerImplement) DataManagerUtils.getDataManager(mainentity);
            final DbMetadataDatabase database = dataManager.getDatabase();
            final DbMetadataTableCollection tables = database.getTables();
            for (final DbMetadataTable table : tables) {
                Set<String> colNames = table.getColumns().stream()
                        .map(c -> c.getName().toLowerCase()).collect(Collectors.toSet());
                tableFields.put(table.getName().toLowerCase(), colNames);
            }
        } catch (Exception ignored) {}
        // If an exception interrupts the loop, the tables gathered so far are returned, possibly
        // none.
        return tableFields;
    }

    /* ========================================================================
     *  权限项导出
     *  说明：根据权限项ID或编码导出完整的 SQL 脚本
     * ======================================================================== */

    /**
     * <b>导出权限项 SQL</b>
     * @param params 权限项ID或编码列表
     * @return SQL 脚本
     */
    public String generatePermItemSql(List<String> params) {
        // Null or empty input is rejected before any query runs.
        if (params == null || params.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("params 不能为空", "KSQLExpService_4", "mpscmm-msplan-webapi"));
        }

        List<String> fids = resolveToFids(params);
        LOG.info("[PermItemExp] resolved " + fids.size() + " FIDs: " + fids);

        // Numeric FIDs are passed as strings to the id filter unchanged.
        Object[] fidArray = fids.toArray(new Object[0]);
        QFilter filter = new QFilter("id", "in", fidArray);
        DynamicObjectCollection items = QueryServiceHelper.query(PERM_ENTITY,
                "id,number,name,inheritmode,group,prepermitem_id,description2,bizapp_id",
                new QFilter[]{filter});

        // Numeric params are not checked in resolveToFids, so this is where ids that match nothing
        // are reported.
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("未查到权限项数据，params=%s", "KSQLExpService_5", "mpscmm-msplan-webapi"), params));
        }

        // A fixed comment header with CRLF line endings opens the script, followed by one block
        // per permission item.
        StringBuilder sql = new StringBuilder(4096);
        sql.append("/*\r\n");
        sql.append("*********************************************************************************************************** \r\n");
        sql.append(ResManager.loadKDString("请将脚本放到相应模块的预插数据目录中,非\"通用操作\"类型的权限项，编码请不要以QXX开头。注意脚本dbkey要正确。\r\n", "KSQLExpService_6", "mpscmm-msplan-webapi"));
        sql.append("*********************************************************************************************************** \r\n");
        sql.append("*/ \r\n");

        // Each item adds a delete and an insert for T_PERM_PERMITEM and then the same pair for
        // T_PERM_PERMITEM_L.
        for (DynamicObject item : items) {
            sql.append(generatePermItemInsertSql(item));
        }

        LOG.info("[PermItemExp] generated SQL for " + items.size() + " items, length=" + sql.length());
        return sql.toString();
    }

    private List<String> resolveToFids(List<String> params) {
        boolean isNumeric = true;
        try {
            Long.parseLong(params.get(0).trim());
        } catch (NumberFormatException e) {
            isNumeric = false;
        }
        // With a numeric first value the params are copied as given, without trimming or checking
        // that they exist.
        if (isNumeric) return new ArrayList<>(params);

        Object[] numbers = params.stream().map(String::trim).toArray();
        QFilter filter = new QFilter("number", "in", numbers);
        DynamicObjectCollection results = QueryServiceHelper.query(PERM_ENTITY, "id,number",
                new QFilter[]{filter});
        // An error is raised only when no code matches; unmatched codes among matched ones are
        // dropped.
        if (results == null || results.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("根据编码未查到权限项: %s", "KSQLExpService_7", "mpscmm-msplan-webapi"), params));
        }
        List<String> fids = new ArrayList<>(results.size());
        for (DynamicObject obj : results) {
            fids.add(obj.getString("id"));
            LOG.info("[PermItemExp] number=" + obj.getString("number") + " -> FID=" + obj.getString("id"));
        }
        return fids;
    }

    private String generatePermItemInsertSql(DynamicObject obj) {
        // Name, description and bizapp id go through safeGet, so empty ones are written as a
        // single space; the other fields read directly become '' when null.
        String fid = escapeSqlText(obj.getString("id"));
        String name = escapeSqlText(safeGet(obj, "name"));
        String description = escapeSqlText(safeGet(obj, "description2"));
        String bizAppId = escapeSqlText(safeGet(obj, "bizapp_id"));
        StringBuilder sql = new StringBuilder(512);

        // Deleting by FID before each insert lets the script be run again for the same item
        // without duplicate rows.
        sql.append("DELETE FROM T_PERM_PERMITEM WHERE FID = '").append(fid).append("';\r\n");
        sql.append("INSERT INTO T_PERM_PERMITEM (FID, FNUMBER, FINHERITMODE, FGROUP, FPREPERMITEMID, FDESCRIPTION, FBIZAPPID, FNAME) VALUES ('");
        sql.append(fid).append("', '");
        sql.append(escapeSqlText(obj.getString("number"))).append("', '");
        sql.append(escapeSqlText(obj.getString("inheritmode"))).append("', '");
        sql.append(escapeSqlText(obj.getString("group"))).append("', '");
        sql.append(escapeSqlText(obj.getString("prepermitem_id"))).append("', '");
        sql.append(description).append("', '");
        sql.append(bizAppId).append("', '");
        sql.append(name).append("');\r\n");

        // The localized row reuses the escaped name and description, with the locale fixed to
        // zh_CN.
        sql.append("DELETE FROM T_PERM_PERMITEM_L WHERE FID = '").append(fid).append("';\r\n");
        sql.append("INSERT INTO T_PERM_PERMITEM_L (FPKID, FID, FLOCALEID, FNAME, FDESCRIPTION) VALUES ('");
        // A new id is generated on every call, so two exports of the same item differ in FPKID.
        sql.append(DBServiceHelper.genStringId()).append("', '");
        sql.append(fid).append("', '");
        sql.append("zh_CN").append("', '");
        sql.append(name).append("', '");
        sql.append(description).append("');");
        sql.append("\r\n\r\n");

        return sql.toString();
    }

    /**
     * Example: null or "" becomes " ", while "abc" is returned as is.
     */
    private String safeGet(DynamicObject obj, String field) {
        String value = obj.getString(field);
        return (value == null || value.isEmpty()) ? " " : value;
    }

    private String escapeSqlText(String value) {
        // A null value becomes an empty text, so fields read without safeGet are written as ''.
        return value == null ? "" : value.replace("'", "''");
    }

}
