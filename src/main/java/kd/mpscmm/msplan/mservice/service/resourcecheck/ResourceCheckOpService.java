/*
 * Runs a resource check plan looked up by number and records the outcome. run loads the audited,
 * enabled plan, sends type B to checkBySql and type A to checkByConfig, and both paths append
 * entry rows to one new check result. SQL plans mark every returned row as an exception;
 * configured plans load the scope entity's records, pair each with a source record and evaluate
 * the check logic rows. Filter rows and logic rows become T/F tokens with brackets and and/or, and
 * the nested Expression class evaluates them. Afterwards run counts exceptions, saves the result
 * and a log under a new tag ID, and returns that ID.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 资源检查执行服务（微服务 mpscmm.msplan.ResourceCheckOpService）
 * <p>按编码取已审核且可用的检查方案执行检查：SQL方案（B）执行其完整SQL，SQL列出的每条数据为一条异常；
 * 界面配置方案（A）按过滤条件、检查参数取检查范围实体的数据，逐条按检查逻辑检查。
 * 每条被检查的数据生成一行检查结果（msplan_checkresult）分录，并记一条检查日志（tagid 关联检查结果ID）。</p>
 * <p>SQL 中以 #{参数标识} 引用检查参数，执行时作为 JDBC 参数绑定；多选基础资料（类型 A）的参数值展开为多个参数。</p>
 */
public class ResourceCheckOpService {

    private static final Log log = LogFactory.getLog(ResourceCheckOpService.class);

    private static final String PLAN_ENTITY = "msplan_resourcecheck";
    private static final String RESULT_ENTITY = "msplan_checkresult";
    private static final String LOG_ENTITY = "msplan_resourcechecklog";
    /**
     * Matches #{key} with optional inner spaces and a key made of word characters and dots; for
     * example, "#{ org.id }" captures "org.id".
     */
    private static final Pattern SQL_PARAM = Pattern.compile("#\\{\\s*([\\w.]+)\\s*}");
    /**
     * Operators accepted by compare after trimming and lower-casing; any other operator throws.
     */
    private static final Set<String> COMPARE_TYPES = new HashSet<>(Arrays.asList(
            "=", "!=", "<>", ">", ">=", "<", "<=", "like", "in", "not in", "is null", "is not null"));

    /**
     * 执行检查
     *
     * @param number        检查方案编码
     * @param checkParaList 检查参数（key、type、value 等），可为 null
     * @return {result: true, logid} 或 {result: false, msg}
     */
    public Map<String, Object> start(String number, List<Map<String, String>> checkParaList) {
        // Delegates with useOrg 0, which means no organization restriction.
        return start(number, checkParaList, 0L);
    }

    /**
     * 执行检查，只检查使用组织下的业务单据
     *
     * @param useOrg 使用组织ID，0 为不限
     */
    public Map<String, Object> start(String number, List<Map<String, String>> checkParaList, long useOrg) {
        return run(number, checkParaList, null, useOrg);
    }

    /**
     * 只检查指定的业务单据
     *
     * @param number 检查方案编码
     * @param bizIds 业务单据ID
     * @param useOrg 使用组织ID，0 为不限
     * @return {result: true, logid} 或 {result: false, msg}
     */
    public Map<String, Object> startForIds(String number, Set<Long> bizIds, long useOrg) {
        // Runs without check parameters and restricts the check to the given IDs.
        return run(number, null, bizIds, useOrg);
    }

    private Map<String, Object> run(String number, List<Map<String, String>> checkParaList, Set<Long> bizIds, long useOrg) {
        // Only plans with status C and enable 1 qualify; a missing, unaudited or disabled plan all
        // produce the same message.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(PLAN_ENTITY, new QFilter[]{
                new QFilter("number", "=", number), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
        if (plan == null) {
            return fail(String.format(ResManager.loadKDString("检查方案[%s]不存在、未审核或已禁用", "ResourceCheckOpService_0", "mpscmm-msplan-webapi"), number));
        }
        String checkType = plan.getString("checktype");
        // Check types other than A and B are rejected before any data is read.
        if (!"A".equals(checkType) && !"B".equals(checkType)) {
            return fail(String.format(ResManager.loadKDString("检查方案[%s]为Java插件方式，不支持执行", "ResourceCheckOpService_1", "mpscmm-msplan-webapi"), number));
        }
        // Null parameters and a null ID set become empty collections, and an empty ID set means no
        // ID restriction downstream.
        List<Map<String, String>> paras = checkParaList == null ? Collections.emptyList() : checkParaList;
        Set<Long> ids = bizIds == null ? Collections.emptySet() : bizIds;

        // The result is created before checking so that both check paths append to its entries; if
        // checking throws, nothing is saved.
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(RESULT_ENTITY);
        DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
        try {
            if ("B".equals(checkType)) {
                checkBySql(plan, paras, ids, useOrg, entries);
            } else {
                checkByConfig(plan, paras, ids, useOrg, entries);
            }
        } catch (RuntimeException e) {
            log.error("资源检查执行失败，方案={}", number, e);
            String msg = e.getMessage() != null ? ResourceCheckUtils.cleanErrorMessage(e.getMessage()) : e.getClass().getName();
            return fail(String.format(ResManager.loadKDString("执行检查方案[%1$s]失败：%2$s", "ResourceCheckOpService_2", "mpscmm-msplan-webapi"), number, msg));
        }

        int errorCount = 0;
        // Exceptions are the entries with datastatus B. SQL entries are always B, while configured
        // entries are B only when their logic fails.
        for (DynamicObject entry : entries) {
            if ("B".equals(entry.getString("datastatus"))) {
                errorCount++;
            }
        }
        // The one tag ID appears in the result's bill number (number-tagId), becomes the log's
        // tagid, and is returned as logid.
        long tagId = ORM.create().genLongId(LOG_ENTITY);
        result.set("billno", number + "-" + tagId);
        result.set("resourcecheck", plan);
        // For example, 5 entries of which 2 failed give checkstatus B and errorcount 2, while 0
        // failures give A.
        result.set("checkstatus", errorCount > 0 ? "B" : "A");
        result.set("errorcount", errorCount);
        result.set("createtime", new Date());
        // The result is saved before the log is built because the log stores the result's primary
        // key.
        SaveServiceHelper.save(new DynamicObject[]{result});

        DynamicObject checkLog = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        checkLog.set("tagid", tagId);
        checkLog.set("resourcecheck", plan);
        checkLog.set("checkresultid", result.getPkValue());
        checkLog.set("resourcecheckstatus", "B");
        checkLog.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{checkLog});
        log.info("资源检查完成，方案={}, 检查{}条, 异常{}条, logid={}", number, entries.size(), errorCount, tagId);

        Map<String, Object> answer = new HashMap<>(4);
        answer.put("result", Boolean.TRUE);
        // The log ID is returned as a string, not a number.
        answer.put("logid", String.valueOf(tagId));
        return answer;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> answer = new HashMap<>(4);
        answer.put("result", Boolean.FALSE);
        answer.put("msg", msg);
        return answer;
    }

    /** 结果分录字段 -> 来源字段：默认字段，再加上结果字段分录中配置的来源字段 */
    private static Map<String, String> resultFieldMap(DynamicObject plan) {
        // A blank idsetfieldtag falls back to "id" as the ID field passed to the default map.
        String idSetTag = plan.getString("idsetfieldtag");
        // The LinkedHashMap keeps the defaults in order, and configured rows with the same result
        // field replace the default source.
        Map<String, String> fieldMap = new LinkedHashMap<>(ExecUtils.getDefFieldTransferMap(plan.getString("mainentity"),
                StringUtils.isBlank(idSetTag) ? "id" : idSetTag));
        for (DynamicObject row : plan.getDynamicObjectCollection("resultfieldentry")) {
            String resultField = row.getString("resultfieldflag");
            String srcField = row.getString("resultsrcfieldflag");
            // Rows that lack either the result field or the source field are skipped.
            if (StringUtils.isNotBlank(resultField) && StringUtils.isNotBlank(srcField)) {
                fieldMap.put(resultField, srcField);
            }
        }
        return fieldMap;
    }

    /** 参数标识 -> 参数值：SQL方案取参数分录的默认值，传入的值优先 */
    private static Map<String, String> paramValues(DynamicObject plan, List<Map<String, String>> paras, Map<String, String> types) {
        // Plan defaults go in first, then passed entries overwrite them by key, type included. A
        // passed entry without a "value" key is ignored, but one whose value is null still
        // overrides the default with null.
        Map<String, String> values = new HashMap<>(8);
        for (DynamicObject row : plan.getDynamicObjectCollection("sqlcheckparaentry")) {
            String key = row.getString("checkparafieldsqlnumber");
            if (StringUtils.isNotBlank(key)) {
                values.put(key, row.getString("checkparasqlfieldvalue"));
                types.put(key, row.getString("checkparasqlfieldtype"));
            }
        }
        for (Map<String, String> para : paras) {
            if (para.containsKey("value")) {
                values.put(para.get("key"), para.get("value"));
                // Types are filled as a side effect into the caller's map, because checkBySql
                // needs them to decide how to expand parameters.
                types.put(para.get("key"), para.get("type"));
            }
        }
        return values;
    }

    /** SQL方案：执行完整SQL，列出的每一行为一条异常数据 */
    private void checkBySql(DynamicObject plan, List<Map<String, String>> paras, Set<Long> bizIds, long useOrg,
                            DynamicObjectCollection entries) {
        // The tag SQL is preferred over the plain SQL; if both are blank, the thrown exception is
        // reported by run as a failure.
        String sql = plan.getString("txtsql_tag");
        if (StringUtils.isBlank(sql)) {
            sql = plan.getString("txtsql");
        }
        if (StringUtils.isBlank(sql)) {
            throw new IllegalArgumentException(ResManager.loadKDString("检查方案没有检查SQL", "ResourceCheckOpService_3", "mpscmm-msplan-webapi"));
        }
        Map<String, String> types = new HashMap<>(8);
        Map<String, String> values = paramValues(plan, paras, types);
        List<Object> sqlParams = new ArrayList<>();
        Matcher matcher = SQL_PARAM.matcher(sql);
        // appendReplacement and appendTail are used with a StringBuffer to rebuild the SQL with
        // placeholders.
        StringBuffer boundSql = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            // Every placeholder needs a key that was configured or passed, even one with a null
            // value; an unknown key aborts the check.
            if (!values.containsKey(key)) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("SQL参数#{%s}未在检查参数中配置", "ResourceCheckOpService_4", "mpscmm-msplan-webapi"), key));
            }
            String value = values.get(key);
            // For example, a type A value "1, 2,3" becomes "?,?,?" with parameters "1","2","3" in
            // that order; a null type A value falls through to a single parameter.
            if ("A".equals(types.get(key)) && value != null) {
                // 多选基础资料：逗号分隔的多个值展开为多个参数
                String[] parts = value.split(",");
                matcher.appendReplacement(boundSql, String.join(",", Collections.nCopies(parts.length, "?")));
                for (String part : parts) {
                    sqlParams.add(part.trim());
                }
            } else {
                // Values never enter the SQL text; they are bound as JDBC parameters in
                // placeholder order.
                matcher.appendReplacement(boundSql, "?");
                sqlParams.add(value);
            }
        }
        matcher.appendTail(boundSql);

        // A blank database setting runs the SQL on the "scm" route.
        String execDb = plan.getString("sqlexecdb");
        Map<String, String> fieldMap = resultFieldMap(plan);
        // The columns for the business ID and the organization come from the result field map;
        // when a restriction is requested but no column is mapped, every row is skipped.
        String idColumn = fieldMap.get("bizbillid");
        String orgColumn = fieldMap.get("bizorg");
        String planName = plan.getString("name");
        DataSet rows = DB.queryDataSet(ResourceCheckOpService.class.getName(),
                DBRoute.of(StringUtils.isBlank(execDb) ? "scm" : execDb), boundSql.toString(), sqlParams.toArray());
        for (Row row : rows) {
            if (!bizIds.isEmpty() && (idColumn == null || !bizIds.contains(row.getLong(idColumn)))) {
                continue;
            }
            if (useOrg > 0 && (orgColumn == null || !Long.valueOf(useOrg).equals(row.getLong(orgColumn)))) {
                continue;
            }
            DynamicObject entry = entries.addNew();
            // Every entry property except id, seq and datastatus is read from its mapped column,
            // or from a column of the same name when it is not mapped.
            for (IDataEntityProperty property : entries.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (!"id".equals(name) && !"seq".equals(name) && !"datastatus".equals(name)) {
                    setResultValue(entry, property, row.get(fieldMap.getOrDefault(name, name)));
                }
            }
            // Every row the SQL returns counts as an exception.
            entry.set("datastatus", "B");
            // A default message is set only when the query did not supply bizexceinfo itself.
            if (StringUtils.isBlank(entry.getString("bizexceinfo"))) {
                entry.set("bizexceinfo", String.format(ResManager.loadKDString("不满足检查方案[%s]", "ResourceCheckOpService_5", "mpscmm-msplan-webapi"), planName));
            }
        }
    }

    /** 界面配置方案：取检查范围实体的数据，逐条按检查逻辑检查 */
    private void checkByConfig(DynamicObject plan, List<Map<String, String>> paras, Set<Long> bizIds, long useOrg,
                               DynamicObjectCollection entries) {
        String mainEntity = plan.getString("mainentity");
        String srcEntity = plan.getString("srcentity");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntity);
        String idSetTag = plan.getString("idsetfieldtag");

        List<QFilter> filters = new ArrayList<>();
        // The ID restriction uses idsetfieldtag, or id when that is blank.
        if (!bizIds.isEmpty()) {
            filters.add(new QFilter(StringUtils.isBlank(idSetTag) ? "id" : idSetTag, "in", bizIds));
        }
        // The organization restriction applies only when the main entity declares a main org;
        // otherwise useOrg has no effect on configured plans.
        if (useOrg > 0 && StringUtils.isNotBlank(mainType.getMainOrg())) {
            filters.add(new QFilter(mainType.getMainOrg(), "=", useOrg));
        }
        for (Map<String, String> para : paras) {
            String value = para.get("value");
            // Plugin parameters and blank values are skipped. A type A value such as "1,2" becomes
            // in ["1","2"]; any other type becomes a one-element in list.
            if (para.get("pluginpara") != null || StringUtils.isBlank(value)) {
                continue;
            }
            List<String> values = new ArrayList<>();
            for (String part : "A".equals(para.get("type")) ? value.split(",") : new String[]{value}) {
                values.add(part.trim());
            }
            filters.add(new QFilter(para.get("key"), "in", values));
        }

        // 过滤条件：检查范围实体的用于取数，检查对象的用于取检查对象的数据
        List<FilterCondition> mainFilters = new ArrayList<>();
        List<FilterCondition> srcFilters = new ArrayList<>();
        // Rows with a blank entity or the main entity filter the scope records, rows for the
        // source entity filter the source records, rows for any other entity are dropped, and rows
        // without a tag are ignored.
        for (DynamicObject row : plan.getDynamicObjectCollection("filterentry")) {
            String tag = row.getString("filterrulevalue_tag");
            String entity = row.getString("filterentity");
            if (StringUtils.isBlank(tag)) {
                continue;
            }
            FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(tag, FilterCondition.class);
            if (StringUtils.isBlank(entity) || entity.equals(mainEntity)) {
                mainFilters.add(condition);
            } else if (entity.equals(srcEntity)) {
                srcFilters.add(condition);
            }
        }
        Map<String, String> fieldMap = resultFieldMap(plan);
        DynamicObjectCollection logicRows = plan.getDynamicObjectCollection("checklogicentry");
        // 加载的字段：id 加上之后从数据上读取的字段（结果字段来源、字段匹配、检查逻辑的右字段）
        Set<String> srcFields = new LinkedHashSet<>(Collections.singleton("id"));
        Set<String> mainFields = new LinkedHashSet<>(srcFields);
        mainFields.addAll(fieldMap.values());
        for (DynamicObject match : plan.getDynamicObjectCollection("fieldmatchentry")) {
            mainFields.add(match.getString("targetfieldnumber"));
        }
        for (DynamicObject row : logicRows) {
            if (StringUtils.isNotBlank(row.getString("entryrightfieldnumber"))) {
                ("B".equals(row.getString("entryrightentitytype")) ? srcFields : mainFields).add(row.getString("entryrightfieldnumber"));
            }
        }
        List<DynamicObject> srcRecords = new ArrayList<>();
        if (StringUtils.isNotBlank(srcEntity)) {
            // Source records are loaded without a database filter and then checked one by one in
            // memory, and each condition row costs a query through compare.
            for (DynamicObject src : BusinessDataServiceHelper.load(srcEntity, String.join(",", srcFields), null)) {
                if (matchesAll(src, srcFilters)) {
                    srcRecords.add(src);
                }
            }
        }

        // The reason text is built once, because it is the same for every record that fails.
        String reason = String.format(ResManager.loadKDString("不满足检查逻辑：%s", "ResourceCheckOpService_6", "mpscmm-msplan-webapi"), logicText(logicRows));
        // Database filters narrow the scope first, then the main-entity filter conditions are
        // applied per record.
        for (DynamicObject record : BusinessDataServiceHelper.load(mainEntity, String.join(",", mainFields), filters.toArray(new QFilter[0]))) {
            if (!matchesAll(record, mainFilters)) {
                continue;
            }
            DynamicObject src = findSource(record, srcRecords, plan.getDynamicObjectCollection("fieldmatchentry"));
            List<String> tokens = new ArrayList<>();
            // Each logic row becomes one term; the last row's and/or is dropped because nothing
            // follows it.
            for (int i = 0; i < logicRows.size(); i++) {
                DynamicObject row = logicRows.get(i);
                addTerm(tokens, row.getString("leftchar"), testLogicRow(row, record, src), row.getString("rightchar"),
                        i < logicRows.size() - 1 ? row.getString("orand") : null);
            }
            // With no logic rows every record passes. With three rows giving T or F and T, and
            // binds tighter, so the result is T or (F and T), which is true.
            boolean passed = tokens.isEmpty() || new Expression(tokens).evaluate();
            DynamicObject entry = entries.addNew();
            // Unlike the SQL path, only mapped fields are filled, and only when the entry type has
            // that property.
            for (Map.Entry<String, String> field : fieldMap.entrySet()) {
                IDataEntityProperty property = entries.getDynamicObjectType().getProperty(field.getKey());
                if (property != null) {
                    setResultValue(entry, property, record.get(field.getValue()));
                }
            }
            entry.set("datastatus", passed ? "A" : "B");
            if (!passed) {
                entry.set("bizexceinfo", reason);
            }
        }
    }

    /** 结果字段赋值：引用对象存到非基础资料字段时取其主键 */
    private static void setResultValue(DynamicObject entry, IDataEntityProperty property, Object value) {
        // A null value leaves the entry field unset.
        if (value == null) {
            return;
        }
        // A referenced object is stored as its primary key in a non-basedata field, and as the
        // object itself in a basedata field.
        if (value instanceof DynamicObject && !(property instanceof BasedataProp)) {
            value = ((DynamicObject) value).getPkValue();
        }
        entry.set(property.getName(), value);
    }

    /** 按字段匹配找检查对象的数据（第一条匹配的），没有时为 null */
    private static DynamicObject findSource(DynamicObject record, List<DynamicObject> srcRecords, DynamicObjectCollection matchRows) {
        // Without match rows there is no source record, so any logic row that uses the source side
        // evaluates to false.
        if (matchRows.isEmpty()) {
            return null;
        }
        for (DynamicObject src : srcRecords) {
            boolean matched = true;
            for (DynamicObject match : matchRows) {
                // Every match row must hold, with the source field compared by equality to the
                // record's target field value; the first matching source in load order is
                // returned.
                matched &= compare(src, match.getString("srcfieldnumber"), "=", record.get(match.getString("targetfieldnumber")));
            }
            if (matched) {
                return src;
            }
        }
        return null;
    }

    /**
     * 一行检查逻辑：有右字段时比较左右字段；否则有过滤条件时看左侧数据是否满足；否则左字段与比较值比较
     */
    private static boolean testLogicRow(DynamicObject row, DynamicObject record, DynamicObject src) {
        // Side B means the source record, and a missing source makes the row false.
        DynamicObject left = "B".equals(row.getString("entryleftentitytype")) ? src : record;
        if (left == null) {
            return false;
        }
        String leftField = row.getString("entryleftfieldnumber");
        String rightField = row.getString("entryrightfieldnumber");
        String filterTag = row.getString("entryfiltervalue_tag");
        if (StringUtils.isNotBlank(rightField)) {
            DynamicObject right = "B".equals(row.getString("entryrightentitytype")) ? src : record;
            // A right field takes precedence over a filter tag, and a filter tag takes precedence
            // over the literal compare value.
            return right != null && compare(left, leftField, row.getString("condition"), right.get(rightField));
        } else if (StringUtils.isNotBlank(filterTag)) {
            return matches(left, (FilterCondition) SerializationUtils.fromJsonString(filterTag, FilterCondition.class));
        }
        return compare(left, leftField, row.getString("condition"), row.getString("entryfiltervalue"));
    }

    /** 字段值与比较值比较；in、not in 的文本比较值以逗号分隔多个值 */
    private static boolean compare(DynamicObject obj, String field, String compareType, Object value) {
        // Normalizes, for example, " LIKE " to "like"; a null operator becomes "" and is rejected.
        // Each call is a separate database load.
        String cp = compareType == null ? "" : compareType.trim().toLowerCase();
        if (!COMPARE_TYPES.contains(cp)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的比较符：%s", "ResourceCheckOpService_7", "mpscmm-msplan-webapi"), compareType));
        }
        // Referenced objects are compared by their primary key.
        Object compareValue = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        // An in/not in string is split on commas and the spaces around them, so "a , b" becomes
        // ["a","b"]; lists from filter rows pass through unchanged.
        if (("in".equals(cp) || "not in".equals(cp)) && value instanceof String) {
            compareValue = ((String) value).split("\\s*,\\s*");
        }
        // 按主键加比较条件查询，查到即满足
        return BusinessDataServiceHelper.load(obj.getDataEntityType().getName(), "id", new QFilter[]{
                new QFilter("id", "=", obj.getPkValue()), new QFilter(field, cp, compareValue)}).length > 0;
    }

    /**
     * An empty list is true; checking stops at the first condition that fails.
     */
    private static boolean matchesAll(DynamicObject obj, List<FilterCondition> conditions) {
        for (FilterCondition condition : conditions) {
            if (!matches(obj, condition)) {
                return false;
            }
        }
        return true;
    }

    /** 数据是否满足过滤条件（按括号和 and/or 组合各行） */
    private static boolean matches(DynamicObject obj, FilterCondition condition) {
        // A condition with no rows matches every record.
        List<SimpleFilterRow> rows = condition.getFilterRow() == null ? Collections.emptyList() : condition.getFilterRow();
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            List<Object> values = row.getValue() == null ? Collections.emptyList() : row.getValue();
            String cp = row.getCompareType() == null ? "" : row.getCompareType().trim().toLowerCase();
            // in and not in take the whole value list; other operators take the first value, or
            // null when there is none, as with is null.
            Object value = "in".equals(cp) || "not in".equals(cp) ? values : values.isEmpty() ? null : values.get(0);
            addTerm(tokens, row.getLeftBracket(), compare(obj, row.getFieldName(), cp, value), row.getRightBracket(),
                    i < rows.size() - 1 ? row.getLogic() : null);
        }
        return tokens.isEmpty() || new Expression(tokens).evaluate();
    }

    /**
     * Only '(' and ')' characters count, so "((" adds two brackets and anything else in the
     * bracket text is ignored. Any connector other than "or" (trimmed, any case), including blank,
     * becomes "and".
     */
    private static void addTerm(List<String> tokens, String leftBracket, boolean value, String rightBracket, String logic) {
        for (char c : (leftBracket == null ? "" : leftBracket).toCharArray()) {
            if (c == '(') {
                tokens.add("(");
            }
        }
        tokens.add(value ? "T" : "F");
        for (char c : (rightBracket == null ? "" : rightBracket).toCharArray()) {
            if (c == ')') {
                tokens.add(")");
            }
        }
        if (logic != null) {
            tokens.add("or".equalsIgnoreCase(logic.trim()) ? "or" : "and");
        }
    }

    /** 检查逻辑的可读文本（用作异常信息） */
    private static String logicText(DynamicObjectCollection logicRows) {
        // Each row shows its field name or number, the operator and the right name, right number
        // or literal; rows checked by a filter show entryfilterrule instead.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < logicRows.size(); i++) {
            DynamicObject row = logicRows.get(i);
            String leftName = StringUtils.isNotBlank(row.getString("entryleftfieldname"))
                    ? row.getString("entryleftfieldname") : row.getString("entryleftfieldnumber");
            String right = StringUtils.isNotBlank(row.getString("entryrightfieldname")) ? row.getString("entryrightfieldname")
                    : StringUtils.isNotBlank(row.getString("entryrightfieldnumber")) ? row.getString("entryrightfieldnumber")
                    : row.getString("entryfiltervalue");
            boolean byFilter = StringUtils.isBlank(row.getString("entryrightfieldnumber"))
                    && StringUtils.isNotBlank(row.getString("entryfiltervalue_tag"));
            text.append(StringUtils.isBlank(row.getString("leftchar")) ? "" : row.getString("leftchar").trim());
            text.append(byFilter ? row.getString("entryfilterrule")
                    : leftName + " " + row.getString("condition") + (StringUtils.isBlank(right) ? "" : " " + right));
            text.append(StringUtils.isBlank(row.getString("rightchar")) ? "" : row.getString("rightchar").trim());
            if (i < logicRows.size() - 1) {
                // Rows are joined with their orand connector as rendered by
                // ResourceCheckUtils.logicName.
                text.append(' ').append(ResourceCheckUtils.logicName(row.getString("orand"))).append(' ');
            }
        }
        return text.toString();
    }

    /**
     * 由 T/F、and/or 和括号组成的逻辑表达式（and 优先于 or）
     */
    private static final class Expression {

        /**
         * pos is a cursor into tokens that is never reset, so each instance evaluates once.
         */
        private final List<String> tokens;
        private int pos;

        Expression(List<String> tokens) {
            this.tokens = tokens;
        }

        /**
         * All tokens must be consumed; leftover tokens, as in "T )", throw an exception.
         */
        boolean evaluate() {
            boolean value = or();
            if (pos != tokens.size()) {
                throw unbalanced();
            }
            return value;
        }

        private boolean or() {
            boolean value = and();
            while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
                pos++;
                // and() is called before value is read, so the right side is always parsed; a
                // short-circuit here would leave tokens unconsumed and break the position
                // bookkeeping.
                value = and() || value;
            }
            return value;
        }

        private boolean and() {
            boolean value = primary();
            while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
                pos++;
                // primary() runs first for the same reason: every operand must be consumed even
                // when value is already false.
                value = primary() && value;
            }
            return value;
        }

        /**
         * Running out of tokens, as after a trailing "and", throws; "(" recurses into or() and
         * requires a closing ")".
         */
        private boolean primary() {
            if (pos >= tokens.size()) {
                throw unbalanced();
            }
            String token = tokens.get(pos++);
            if ("(".equals(token)) {
                boolean value = or();
                if (pos >= tokens.size() || !")".equals(tokens.get(pos++))) {
                    throw unbalanced();
                }
                return value;
            } else if ("T".equals(token) || "F".equals(token)) {
                return "T".equals(token);
            }
            // Any other token in operand position, such as "and" or ")", throws.
            throw unbalanced();
        }

        /**
         * Every syntax error uses this same bracket-mismatch message.
         */
        private IllegalArgumentException unbalanced() {
            return new IllegalArgumentException(ResManager.loadKDString("条件的括号不匹配", "ResourceCheckOpService_10", "mpscmm-msplan-webapi"));
        }
    }
}
