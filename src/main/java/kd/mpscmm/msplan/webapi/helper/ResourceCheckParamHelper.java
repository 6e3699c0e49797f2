/*
 * Turns the raw strings of an external resource-check request into the structures a check plan run
 * needs. buildCheckParaList loads an enabled, audited plan by number and picks the parameter entry
 * for its check type. It builds one map per parameter and writes in converted input values, using
 * convertParamValue and resolveBasedataId to turn basedata numbers into IDs.
 * fillBizIdsIntoParamList then fills the remaining unset, non-pluginpara entries with IDs from
 * resolveBizIds. The parse methods handle comma lists and JSON; some return null or empty on bad
 * input and others throw. The class keeps no state besides a logger.
 */
package kd.mpscmm.msplan.webapi.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckParaUtils;

/**
 * 资源检查外部接口参数解析辅助工具类
 *
 * <p>封装参数解析、基础资料转换、方案加载等逻辑。</p>
 */
public class ResourceCheckParamHelper {
    private static final Log log = LogFactory.getLog(ResourceCheckParamHelper.class);

    /**
     * Entity of the resource-check plan, used by every plan lookup in this class.
     */
    private static final String ENTITY_NUMBER = "msplan_resourcecheck";

    /**
     * 根据组织编码解析组织ID。
     * null 或空串返回 0。
     *
     * @param useOrgParam 入参原始字符串，组织编码
     * @return 组织 bos_org.id；入参为空时返回 0
     * @throws IllegalArgumentException 编码不存在
     */
    public static long resolveUseOrgId(String useOrgParam) {
        // Blank input means no organization and yields 0 instead of an error; any other input must
        // match an existing number.
        if (StringUtils.isBlank(useOrgParam)) {
            return 0L;
        }
        String orgNumber = useOrgParam.trim();

        DynamicObject orgObj = BusinessDataServiceHelper.loadSingle(
                "bos_org", new QFilter[]{new QFilter("number", "=", orgNumber)});
        if (orgObj == null) {
            log.warn("resolveUseOrgId: org number[{}] not found in bos_org", orgNumber);
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString(
                            "使用组织编码不存在：%1$s",
                            "ResourceCheckParamHelper_01",
                            "mpscmm-msplan-webapi"), orgNumber));
        }
        return orgObj.getLong("id");
    }

    private ResourceCheckParamHelper() {
    }

    /**
     * 解析逗号分隔的编码列表
     */
    public static List<String> parseNumberList(String numbers) {
        // Input must be non-null; blank segments are dropped, so " A, ,B " gives [A, B].
        return Arrays.stream(numbers.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * 解析JSON参数字符串为JSONObject
     */
    public static JSONObject parseJsonParam(String param) {
        if (StringUtils.isBlank(param)) {
            return null;
        }
        // Any parse failure is logged and returns null, the same result as blank input or a JSON
        // array or number, so callers only see null.
        try {
            String trimmed = param.trim();
            if (trimmed.startsWith("{")) {
                return JSON.parseObject(trimmed);
            }
            // Handles a double-encoded object: a JSON string literal whose content is itself an
            // object is parsed a second time.
            Object parsed = JSON.parse(trimmed);
            if (parsed instanceof String) {
                return JSON.parseObject((String) parsed);
            }
            if (parsed instanceof JSONObject) {
                return (JSONObject) parsed;
            }
            return null;
        } catch (Exception e) {
            log.warn("parseJsonParam 解析失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 解析数组格式的参数JSON字符串
     */
    public static Map<String, String> parseParamsArray(String params) {
        // Blank input gives an empty map but malformed JSON gives null, so callers must handle
        // both outcomes.
        if (StringUtils.isBlank(params)) {
            return Collections.emptyMap();
        }
        try {
            String trimmed = params.trim();
            JSONArray inputArr = JSON.parseArray(trimmed);

            Map<String, String> result = new HashMap<>(inputArr.size());
            for (int i = 0; i < inputArr.size(); i++) {
                JSONObject item = inputArr.getJSONObject(i);
                String k = item.getString("key");
                String v = item.getString("value");

                // Items with a blank key or value are skipped; repeated keys accumulate in order,
                // so [{"key":"org","value":"A"},{"key":"org","value":"B"}] gives org="A,B".
                if (StringUtils.isNotBlank(k) && StringUtils.isNotBlank(v)) {
                    // 同key多value，用逗号分隔
                    String existing = result.get(k);
                    if (existing != null) {
                        result.put(k, existing + "," + v);
                    } else {
                        result.put(k, v);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析多值ID参数，支持JSON数组或逗号分隔的ID
     */
    public static Set<Long> parseMultiValueIds(String idsParam) {
        if (StringUtils.isBlank(idsParam)) {
            return Collections.emptySet();
        }
        String trimmed = idsParam.trim();
        // Input starting with "[" is read as a JSON array, and duplicate IDs collapse into one.
        // Any other input is a comma-separated list of longs, or a NumberFormatException is
        // thrown.
        if (trimmed.startsWith("[")) {
            JSONArray arr = JSON.parseArray(trimmed);
            Set<Long> result = new HashSet<>(arr.size());
            for (int i = 0; i < arr.size(); i++) {
                result.add(arr.getLong(i));
            }
            return result;
        }
        Set<Long> result = new HashSet<>();
        for (String part : trimmed.split(",")) {
            // A segment that does not parse as a long, for example the empty one in "1,,2", throws
            // NumberFormatException out of this method.
            result.add(Long.parseLong(part.trim()));
        }
        return result;
    }

    /**
     * 解析 bizIds 参数中的编码列表，纯数字项视为ID并跳过。
     * 支持格式：["A","B","C"] 或 "A,B,C"
     */
    public static List<String> parseBizIdOrNumbers(String bizIds) {
        // Input must be non-null. Only one enclosing pair of brackets and one leading and trailing
        // quote per item are stripped.
        String trimmed = bizIds.trim();
        String content = trimmed.startsWith("[") && trimmed.endsWith("]") ? trimmed.substring(1, trimmed.length() - 1) : trimmed;
        String[] parts = content.split(",");
        List<String> result = new ArrayList<>(parts.length);
        for (String part : parts) {
            String val = part.trim().replaceAll("^\"|\"$", "").replaceAll("^'|'$", "");
            // Integer items are dropped, so ["A","123","B"] gives [A, B], and a pure ID list such
            // as "1,2" gives an empty list, which resolveBizIds reads as a signal to parse IDs
            // instead.
            if (val.isEmpty() || val.matches("-?\\d+")) {
                continue;
            }
            result.add(val);
        }
        return result;
    }

    /**
     * 将 bizIds 参数转换为 Set<Long>。
     * <p>
     * 含编码时根据方案主实体转换，方案未配置主实体时返回空结果；
     * 不含编码时按ID解析。
     *
     * @param bizIds     bizIds 参数字符串，支持数组格式 ["A","B"] 或逗号分隔
     * @param planNumber 资源检查方案编码（用于加载主实体）
     * @return 转换后的 ID 集合（可能小于原始 bizIds 数量）；无法转换时返回空集合
     */
    public static Set<Long> resolveBizIds(String bizIds, String planNumber) {
        if (StringUtils.isBlank(bizIds)) {
            return Collections.emptySet();
        }
        List<String> bizNumberList = parseBizIdOrNumbers(bizIds);
        // Any non-numeric item selects the number path, and numeric items in a mixed list are then
        // ignored, so "A,123" looks up only A.
        if (!bizNumberList.isEmpty()) {
            String mainEntityName = queryMainEntityByPlanNumber(planNumber);
            if (StringUtils.isBlank(mainEntityName)) {
                return Collections.emptySet();
            }
            return queryIdsByNumbersForEntity(mainEntityName, bizNumberList);
        }
        // Reached only when no item was a code. Unparsable input ends here as an empty set: for
        // "1,,2" the code list is empty, but splitting gives an empty segment that throws.
        try {
            return ResourceCheckParamHelper.parseMultiValueIds(bizIds);
        } catch (NumberFormatException e) {
            return Collections.emptySet();
        }
    }

    /**
     * 根据方案编码查询主实体名称
     *
     * @return 主实体名称；查询失败或未配置返回 null
     */
    public static String queryMainEntityByPlanNumber(String planNumber) {
        try {
            // Loads only the mainentity field and reads the first matching plan; no match or a
            // load failure yields null.
            DynamicObject[] plans = BusinessDataServiceHelper.load(
                    ENTITY_NUMBER, "mainentity", new QFilter[]{
                            new QFilter("number", "=", planNumber)});
            if (plans != null && plans.length > 0) {
                Object mainEntity = plans[0].get("mainentity");
                // A reference value contributes its primary key as the entity name, and any other
                // non-null value contributes its string form.
                if (mainEntity instanceof DynamicObject) {
                    return String.valueOf(((DynamicObject) mainEntity).getPkValue());
                }
                return mainEntity != null ? mainEntity.toString() : null;
            }
        } catch (Exception e) {
            log.warn("queryMainEntityByPlanNumber [{}] 查询失败: {}", planNumber, e.getMessage());
        }
        return null;
    }

    /**
     * 根据实体名称和编码列表查询ID列表
     *
     * @param entityName 实体名称
     * @param numberList 编码列表
     * @return ID集合
     */
    public static Set<Long> queryIdsByNumbersForEntity(String entityName, List<String> numberList) {
        Set<Long> result = new HashSet<>(numberList.size());
        try {
            // One "in" query for all numbers; numbers with no record are simply absent, so the set
            // can be smaller than the input list, and a failure is logged and returns the IDs
            // collected so far.
            QFilter filter = new QFilter("number", "in", numberList.toArray(new String[0]));
            DynamicObject[] objects = BusinessDataServiceHelper.load(entityName, "id,number",
                    new QFilter[]{filter});
            if (objects != null) {
                for (DynamicObject obj : objects) {
                    result.add(obj.getLong("id"));
                }
            }
        } catch (Exception e) {
            log.warn("queryIdsByNumbersForEntity [{}] 查询失败: {}", entityName, e.getMessage());
        }
        return result;
    }

    /**
     * 构建检查参数列表。
     *
     * <p>包含组装参数列表、基础资料编码转ID、入参值写入、一致性校验几个步骤。</p>
     *
     * @param resourceCheckNumber 资源检查方案编码
     * @param inputParamMap       传入的检查参数 Map，key=参数字段标识，value=参数值（标量或逗号拼接多值）。可为 null。
     * @return 检查参数列表；方案不存在或无参数配置时返回 null
     */
    public static List<Map<String, String>> buildCheckParaList(
            String resourceCheckNumber, Map<String, String> inputParamMap) {

        // ── 组装参数列表 ──
        DynamicObject[] dyns = BusinessDataServiceHelper.load(
                ENTITY_NUMBER, "id", new QFilter[]{
                        new QFilter("number", "=", resourceCheckNumber),
                        new QFilter("status", "=", "C"),
                        new QFilter("enable", "=", "1")});
        // Only plans with status C and enable 1 qualify; the first match's ID is taken, and the
        // record is reloaded in full because this query fetched only the ID.
        if (dyns == null || dyns.length == 0) {
            return null;
        }

        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(dyns[0].getPkValue(), ENTITY_NUMBER);
        if (dyn == null) {
            return null;
        }

        // 根据检查类型选择对应的参数分录
        String checktype = dyn.getString("checktype");
        String entryName;
        String fieldEntity;
        String fieldKey;
        String fieldName;
        String fieldType;
        // The check type picks both the entry and its five field names; any value other than A or
        // B, including null, falls through to the plugin entry.
        if ("A".equals(checktype)) {
            entryName = "checkparaentry";
            fieldEntity = "checkparentrytargetentity";
            fieldKey = "checkparafieldnumber";
            fieldName = "checkparafieldname";
            fieldType = "checkparafieldtype";
        } else if ("B".equals(checktype)) {
            entryName = "sqlcheckparaentry";
            fieldEntity = "checkparasqlentity";
            fieldKey = "checkparafieldsqlnumber";
            fieldName = "checkparasqlfieldname";
            fieldType = "checkparasqlfieldtype";
        } else {
            entryName = "plugincheckparaentry";
            fieldEntity = "checkparajavaentity";
            fieldKey = "checkparafieldjavanumber";
            fieldName = "checkparakjavafieldname";
            fieldType = "checkparajavafieldtype";
        }

        // 获取方案主实体，用于判断目标实体是否与主实体一致
        String mainentity = null;
        DynamicObject mainentityObj = dyn.getDynamicObject("mainentity");
        if (mainentityObj != null) {
            mainentity = String.valueOf(mainentityObj.getPkValue());
        }

        DynamicObjectCollection paraEntry = dyn.getDynamicObjectCollection(entryName);
        if (paraEntry == null || paraEntry.isEmpty()) {
            return null;
        }

        List<Map<String, String>> checkParaList = new ArrayList<>(paraEntry.size());
        Set<String> consumedKeys = new HashSet<>();
        for (DynamicObject item : paraEntry) {
            DynamicObject entityObj = item.getDynamicObject(fieldEntity);
            // Uses the entity reference's primary key when present, otherwise the field's raw
            // string value.
            String entityNumber = entityObj != null
                    ? String.valueOf(entityObj.getPkValue())
                    : item.getString(fieldEntity);
            String key = item.getString(fieldKey);
            String name = item.getString(fieldName);
            String type = item.getString(fieldType);

            Map<String, String> map = new HashMap<>(8);
            map.put("entityNumber", entityNumber);
            map.put("key", key);
            // The parameter key is written under both "key" and "id", so either name reads the
            // same value.
            map.put("id", key);
            map.put("name", name);
            map.put("type", type);
            // 目标实体非主实体 → 标记pluginpara，fillBizIdsIntoParamList 会跳过这些条件
            if (mainentity != null && !mainentity.equals(entityNumber)) {
                map.put("pluginpara", "1");
            }

            // ── 将传入的值直接写入 map 中，统一构建参数列表和参数值 ──
            if (inputParamMap != null && inputParamMap.containsKey(key)) {
                String rawValue = inputParamMap.get(key);
                // A number that cannot be converted throws IllegalArgumentException here and
                // aborts the whole build.
                String convertedValue = convertParamValue(type, entityNumber, key, rawValue);
                map.put("value", convertedValue);
                consumedKeys.add(key);
            }
            checkParaList.add(map);
        }

        // ── 全量校验——检查方案参数分录是否识别所有传入参数 ──
        if (inputParamMap != null && !inputParamMap.isEmpty() && consumedKeys.size() < inputParamMap.size()) {
            Set<String> unmatchedKeys = new HashSet<>(inputParamMap.keySet());
            unmatchedKeys.removeAll(consumedKeys);
            if (!unmatchedKeys.isEmpty()) {
                throw new IllegalArgumentException(
                        String.format(ResManager.loadKDString(
                                "传入的参数在检查方案中未找到对应的参数配置：%1$s",
                                "ResourceCheckParamHelper_02",
                                "mpscmm-msplan-webapi"), unmatchedKeys));
            }
        }

        // Both early null returns must be checked by the caller, because fillBizIdsIntoParamList
        // iterates the list without a null check.
        return checkParaList;
    }

    /**
     * 将 bizIds 写入 checkParaList 中尚未设值的项。
     *
     * <p>已通过 inputParamMap 设置过值的条件不被覆写，标记为 pluginpara 的条件也不写入。</p>
     *
     * @param checkParaList  检查参数列表
     * @param bizIds         bizIds 参数字符串
     * @param planNumber     方案编码
     */
    public static void fillBizIdsIntoParamList(
            List<Map<String, String>> checkParaList, String bizIds, String planNumber) {
        if (StringUtils.isBlank(bizIds)) {
            return;
        }
        // An empty ID set, whether from unknown codes, a plan without a main entity or unparsable
        // IDs, leaves the list unchanged.
        Set<Long> idSet = resolveBizIds(bizIds, planNumber);
        if (idSet.isEmpty()) {
            return;
        }
        // The same joined string goes to every eligible entry; for IDs {5, 7} it is "5,7" or
        // "7,5", since a HashSet has no defined iteration order.
        String idValue = idSet.stream().map(String::valueOf).collect(Collectors.joining(","));
        for (Map<String, String> map : checkParaList) {
            // 跳过已通过 inputParamMap 设值的条件，pluginpara 的条件也跳过
            if (map.get("pluginpara") == null && !map.containsKey("value")) {
                map.put("value", idValue);
            }
        }
    }

    /**
     * 将入参值转换为参数写入值。
     * <p>
     * 根据参数类型:
     * <ul>
     *   <li>type=A: 多值用逗号分隔，逐个编码转ID</li>
     *   <li>type=H: 编码转ID</li>
     *   <li>其他类型: 直接使用传入的值</li>
     * </ul>
     *
     * @param type         参数类型标识
     * @param entityNumber 参数字段所属实体编码（用于元数据查询目标实体）
     * @param fieldKey     参数字段标识
     * @param rawValue     原始传入值
     * @return 写入 checkParaList value 的值
     */
    public static String convertParamValue(String type, String entityNumber, String fieldKey, String rawValue) {
        // Blank or null input is returned unchanged, so no lookup happens.
        if (StringUtils.isBlank(rawValue)) {
            return rawValue;
        }
        if ("A".equals(type)) {
            // 多值用逗号分隔，逐个转换
            String[] parts = rawValue.split(",");
            List<String> idList = new ArrayList<>(parts.length);
            // 基础资料编码转内码
            for (String part : parts) {
                idList.add(resolveBasedataId(entityNumber, fieldKey, part.trim()));
            }
            return String.join(",", idList);
        }
        // H型参数：传入值为编码，需转换为 ID
        if ("H".equals(type)) {
            return resolveBasedataId(entityNumber, fieldKey, rawValue.trim());
        }

        return rawValue;
    }

    /**
     * 解析基础资料字段对应的基实体，并按编码查询 ID。
     *
     * <p>解析策略：
     * <ol>
     *   <li>先查字段元数据的 BasedataField</li>
     *   <li>非基础资料字段时，按字段标识推断已知基实体</li>
     * </ol></p>
     *
     * @param entityNumber 参数字段所属实体编码
     * @param fieldKey     参数字段标识
     * @param value        原始传入值（编码）
     * @return 编码对应记录的ID
     */
    public static String resolveBasedataId(String entityNumber, String fieldKey, String value) {
        String baseEntityNumber = null;
        try {
            // 优先从字段元数据查找 BasedataField.getBaseEntityId()
            IDataEntityProperty prop = ResourceCheckParaUtils.getIDataEntityProperty(entityNumber, fieldKey);
            log.info("resolveBasedataId: entityNumber={}, fieldKey={}, value={}, prop={}",
                    entityNumber, fieldKey, value, prop == null ? "null" : prop.getClass().getSimpleName());
            if (prop instanceof IBasedataField) {
                String baseEntityMetaId = ((IBasedataField) prop).getBaseEntityId();
                // metaId -> entityNumber
                MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityMetaId);
                // When no entity type is found for the meta ID, the meta ID itself is used as the
                // entity name for the query below.
                baseEntityNumber = baseEntityType != null ? baseEntityType.getName() : baseEntityMetaId;
                log.info("resolveBasedataId: 通过元数据找到基实体metaId={}, entityNumber={}", baseEntityMetaId, baseEntityNumber);
            } else {
                baseEntityNumber = getWellKnownBaseEntityNumber(fieldKey);
                if (baseEntityNumber != null) {
                    log.info("resolveBasedataId: 实体[{}]字段[{}]元数据中未找到BasedataField，使用已知实体[{}]",
                            entityNumber, fieldKey, baseEntityNumber);
                }
            }
        } catch (Exception e) {
            log.warn("resolveBasedataId 获取字段元数据失败，entityNumber={}, fieldKey={}, value={}: {}: {}",
                    entityNumber, fieldKey, value, e.getClass().getSimpleName(), e.getMessage());
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString(
                            "获取字段元数据失败：entityNumber=%1$s, fieldKey=%2$s",
                            "ResourceCheckParamHelper_03",
                            "mpscmm-msplan-webapi"), entityNumber, fieldKey),
                    e);
        }
        if (baseEntityNumber == null) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString(
                            "字段[%1$s]不是基础资料字段且无已知实体映射，无法将编码[%2$s]转换为ID",
                            "ResourceCheckParamHelper_04",
                            "mpscmm-msplan-webapi"), fieldKey, value));
        }
        // The query runs outside the try, so its exceptions propagate as thrown instead of being
        // wrapped.
        DynamicObject baseObj = QueryServiceHelper.queryOne(
                baseEntityNumber, "id",
                new QFilter[]{new QFilter("number", "=", value)});
        if (baseObj != null) {
            String resolvedId = String.valueOf(baseObj.getLong("id"));
            log.info("resolveBasedataId: 编码[{}]转换成功ID={}", value, resolvedId);
            return resolvedId;
        }
        // No record with this number in the resolved base entity; the caller sees
        // IllegalArgumentException.
        throw new IllegalArgumentException(
                String.format(ResManager.loadKDString(
                        "基础资料编码不存在：实体[%1$s]中未找到编码[%2$s]对应的记录",
                        "ResourceCheckParamHelper_05",
                        "mpscmm-msplan-webapi"), baseEntityNumber, value));
    }

    /**
     * 元数据中未找到基础资料字段时，按字段标识推断已知基实体。
     *
     * @param fieldKey 字段标识
     * @return 基实体 entityNumber；未知字段返回 null
     */
    private static String getWellKnownBaseEntityNumber(String fieldKey) {
        // org 字段：组织字段，基实体为 bos_org
        if ("org".equals(fieldKey) || fieldKey.endsWith(".org") ) {
            // fieldKey 可能不带前缀，也可能带前缀
            return "bos_org";
        }
        return null;
    }
}
