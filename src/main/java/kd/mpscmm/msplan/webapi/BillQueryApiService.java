/*
 * Exposes a POST web API, filterBill, that queries any entity by key with optional filters and
 * returns one page of rows as nested maps. The public method trims and lowercases the entity key
 * and picks output fields. It then builds a QFilter list from number, name, use organisation,
 * material and caller-supplied extra filters, with helper methods resolving organisation and
 * material inputs to ids. It runs a capped count query and a paged load through executeQuery, then
 * flattens each DynamicObject row in three passes: plain fields, fields under entry collections,
 * and other dotted fields. Two static lookup maps, fixed at class load, supply material field
 * names and default field lists per entity.
 */
package kd.mpscmm.msplan.webapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 通用单据过滤查询服务
 * <p>
 * 提供 filterBill 接口，支持按编码/名称/使用组织/物料/自定义附加条件过滤查询任意泛化实体。
 * 输出字段 fieldKeys 由调用方传入；不传时按 entityNumber 使用内置默认字段。
 * </p>
 */
@ApiController(value = "msplan", desc = "Bill Filter Query Operations")
public class BillQueryApiService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Per-instance logger; each warning below logs and then carries on rather than failing the
     * request.
     */
    private final Log log = LogFactory.getLog(BillQueryApiService.class);

    /**
     * 内置：应支持物料维度过滤的实体 → 物料字段名。
     * 用于 material 参数过滤。
     */
    private static final Map<String, String> ENTITY_MATERIAL_FIELD;

    static {
        // Maps an entity key to the field that holds its material, so the single material
        // parameter is matched against a different column per entity; pdm_route reaches the master
        // id through its material reference.
        Map<String, String> mm = new HashMap<>(4);
        mm.put("bd_materialmftinfo", "masterid");
        mm.put("mpdm_materialplan", "masterid");
        mm.put("pdm_mftbom", "materialid");
        mm.put("pdm_route", "material.masterid");
        ENTITY_MATERIAL_FIELD = Collections.unmodifiableMap(mm);
    }

    /** 通用默认字段（适用于所有实体）。 */
    private static final String DEFAULT_FIELD_KEYS_COMMON = "id,number,name";

    /**
     * 内置：按 entityNumber 提供默认输出字段集。
     * <p>当调用方未传 fieldKeys 时使用；找不到对应 entityNumber → 回退到 "id,number,name"。</p>
     */
    private static final Map<String, String> ENTITY_DEFAULT_FIELDS;

    static {
        // Keys must be lowercase because the lookup uses the trimmed, lowercased entityNumber; an
        // entity absent here falls back to id,number,name.
        Map<String, String> df = new HashMap<>(5);
        // 物料基础信息
        df.put("bd_material",
                "id,number,name,status,enable,createtime,modifytime,materialtype,materialform,org,createorg,productline,productfamily,productseries,productmodel,ctrlstrategy");
        // 物料生产信息
        df.put("bd_materialmftinfo",
                "id,number,name,status,enable,createtime,modifytime,materialattr,modifier,creator,org,outstorageunit,outwarehouse,departmentorgid,bomversionrule,person,outwarelocation,supplyorgunitid,warehouse,inwarehouse,inwarorg,location,inwarelocation,masterid,ctrlstrategy");
        // 物料计划信息
        df.put("mpdm_materialplan",
                "id,number,name,status,enable,createtime,modifytime,materialattr,planmode,org,createorg,materialgroup,operator,manufacture,plantags,supplynetwork,materialplan,masterid,leadtimetype,fixedleadtime,changeleadtime,inspectionleadtime,preprocessingtime,postprocessingtime,ctrlstrategy");
        // 工艺路线
        df.put("pdm_route",
                "id,number,name,status,enable,createtime,modifytime,routereplacename,routeattr,org,group,createorg,material,configcode,routeversion,ctrlstrategy");
        // BOM
        df.put("pdm_mftbom", "id,number,name,status,enable,org,ctrlstrategy,materialid");
        //制造订单
        df.put("pom_mftorder",
                "id,billno,billstatus,billtype,biztype,transactiontype,org,entrustdept,createtime,modifytime,creator,modifier,billdate,auditdate,auditor,treeentryentity");
        // Wrapped unmodifiable so request handling can only read these shared static maps.
        ENTITY_DEFAULT_FIELDS = Collections.unmodifiableMap(df);
    }

    /**
     * 通用单据过滤查询。
     * <p>
     * 除可直接在参数里指定的精确过滤（number/name/useOrg/material）外，
     * 额外过滤条件由第二层多值参数 extraFilters 传入。
     * </p>
     *
     * @param entityNumber 实体编码（如 mpdm_materialplan）【必填】
     * @param number       编码精确匹配（可选）
     * @param name         名称模糊匹配（可选）
     * @param useOrg       使用组织ID或编码（可选，基于实体管控策略）
     * @param material     物料ID或编码（可选，对支持物料维度过滤的实体有效）
     * @param fieldKeys    输出字段 key 集合（逗号分隔），不传时按 entityNumber 取内置默认字段
     * @param pageSizeStr  每页条数（默认100，最大2000）
     * @param page         页码（从1开始，默认1）
     * @param extraFilters 额外过滤条件（第二层多值参数，可选）。每项含：
     *                     - field: 字段名（必填，实体字段key）
     *                     - op:    运算符（=/!=/&gt;/&gt;=/&lt;/&lt;=/like/in）
     *                     - value: 值（小点String）
     * @return 标准 CustomApiResult 包装，data 含 totalCount + count + hasMore + list
     */
    @ApiPostMapping(value = "filterBill",
            desc = "通用单据过滤查询。支持任意苍穹实体编码。支持按编码精确匹配、名称模糊匹配、基于管控策略的使用组织过滤、物料过滤以及自定义附加条件，查询结果字段可自定义。"
                    + "内置默认字段的实体：物料(bd_material)、物料生产信息(bd_materialmftinfo)、物料计划信息(mpdm_materialplan)、BOM(pdm_mftbom)、工艺路线(pdm_route)、工作中心(mpdm_workcentre)。"
                    + "其他实体需手动传入 fieldKeys。",
            methodParamNames = {"entityNumber", "number", "name", "useOrg", "material", "fieldKeys", "pageSize", "page", "extraFilters"})
    public CustomApiResult<Map<String, Object>> filterBill(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("number") String number,
            @ApiParam("name") String name,
            @ApiParam("useOrg") String useOrg,
            @ApiParam("material") String material,
            @ApiParam("fieldKeys") String fieldKeys,
            @ApiParam("pageSize") String pageSizeStr,
            @ApiParam("page") String page,
            @ApiParam("额外过滤条件，第二层多值参数。每项包含：field（字段名）、op（操作符，支持 = != > >= < <= like in）、value（小点内容，op=in 时用逗号分隔多个小点）") List<Map<String, Object>> extraFilters) {
        // Any exception not caught by an inner handler ends at the outer catch and becomes a 500
        // result carrying its message.
        try {
            // ========== 1. 校验实体编码 ==========
            if (StringUtils.isBlank(entityNumber)) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("实体编码(entityNumber)不能为空", "BillQueryApiService_0", "mpscmm-msplan-webapi"));
            }
            // Lowercasing means "BD_Material" and "bd_material" hit the same default-field and
            // material-field entries and the same query.
            String entityKey = entityNumber.trim().toLowerCase();

            // ========== 2. 解析 fieldKeys（不传时取内置默认字段） ==========
            boolean fieldKeysExplicit = StringUtils.isNotBlank(fieldKeys);
            if (!fieldKeysExplicit) {
                // An explicit fieldKeys string is used verbatim, so defaults never mix with caller
                // fields; for example entity "pdm_mftbom" with no fieldKeys selects
                // id,number,name,status,enable,org,ctrlstrategy,materialid.
                fieldKeys = ENTITY_DEFAULT_FIELDS.getOrDefault(entityKey, DEFAULT_FIELD_KEYS_COMMON);
            }

            // Both values are clamped rather than rejected: pageSize "abc" becomes 100, "5000"
            // becomes 2000, page "0" becomes 1.
            int pageSize = parsePageSize(pageSizeStr);
            int pageNum = parsePage(page);
            // 转换为BOS查询的实际分页（0基）
            int pageIndex = pageNum - 1;

            // ========== 3. 构建通用 QFilter ==========
            List<QFilter> filterList = new ArrayList<>(6);

            // 3.1 编码精确匹配
            if (StringUtils.isNotBlank(number)) {
                // Only the trimmed value is compared, so " M001 " matches number M001 exactly.
                filterList.add(new QFilter("number", "=", number.trim()));
            }

            // 3.2 名称模糊匹配（自动添加%通配符包围）
            if (StringUtils.isNotBlank(name)) {
                // A caller value that already holds a % is used as given, letting them anchor the
                // match, e.g. "ABC%" for prefix; "ABC" becomes "%ABC%".
                String n = name.trim();
                if (!n.contains("%")) {
                    n = "%" + n + "%";
                }
                filterList.add(new QFilter("name", "like", n));
            }

            // 3.3 基于 useOrg 管控策略的使用组织过滤
            boolean orgFiltered = false;
            // The org is resolved first so an unknown value stops the request with a 400 before
            // any query runs.
            if (StringUtils.isNotBlank(useOrg)) {
                Long orgLongId = resolveOrgId(useOrg.trim());
                if (orgLongId == null) {
                    return CustomApiResult.fail("400",
                            String.format(ResManager.loadKDString("useOrg参数无效，未找到对应的组织: %1$s", "BillQueryApiService_2", "mpscmm-msplan-webapi"), useOrg));
                }
                // The platform builds the org filter from the entity's control strategy; when it
                // returns null the request still proceeds unfiltered, and orgFiltered stays false
                // so the response tells the caller.
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgLongId);
                if (orgFilter != null) {
                    filterList.add(orgFilter);
                    orgFiltered = true;
                } else {
                    log.warn("filterBill: getBaseDataFilter returned null for entity[{}] useOrg[{}], org filter skipped", entityKey, useOrg);
                }
            }

            // 3.4 material 过滤（仅 ENTITY_MATERIAL_FIELD 覆盖的实体生效）
            if (StringUtils.isNotBlank(material)) {
                // The entity check comes before material resolution, so an unsupported entity is
                // reported even when the material value is also invalid.
                if (!ENTITY_MATERIAL_FIELD.containsKey(entityKey)) {
                    return CustomApiResult.fail("400",
                            String.format(ResManager.loadKDString("实体[%1$s]不支持material过滤，支持的实体：%2$s", "BillQueryApiService_4", "mpscmm-msplan-webapi"),
                                    entityKey, String.join(", ", ENTITY_MATERIAL_FIELD.keySet())));
                }
                // Resolution tries material number first, then numeric id; see resolveMaterialId.
                Long materialLongId = resolveMaterialId(material.trim());
                if (materialLongId == null) {
                    return CustomApiResult.fail("400",
                            String.format(ResManager.loadKDString("material参数无效，未找到对应的物料: %1$s", "BillQueryApiService_5", "mpscmm-msplan-webapi"), material));
                }
                String materialField = ENTITY_MATERIAL_FIELD.get(entityKey);
                // Example: entity pdm_route with material "M001" resolving to id 42 adds the
                // filter material.masterid = 42.
                filterList.add(new QFilter(materialField, "=", materialLongId));
            }

            // 3.5 额外过滤条件（第二层多值参数）
            if (extraFilters != null && !extraFilters.isEmpty()) {
                // Malformed or unknown-operator items are dropped inside parseExtraFilters, so
                // this may add fewer filters than were sent.
                filterList.addAll(parseExtraFilters(extraFilters));
            }

            // The same filter array feeds both the count query and the page query, keeping
            // totalCount and the page consistent.
            QFilter[] filters = filterList.toArray(new QFilter[0]);

            // 3.6 查询匹配总条数（不分页，仅取 id 字段以降低开销，最多100001条防止大表内存溢出）
            long totalCount = 0;
            boolean totalCountCapped = false;
            try {
                // Loads only ids with a limit of 100001 rows, one over 100000, so reaching that
                // length marks the count as a lower bound rather than the true total.
                DynamicObject[] countResult = BusinessDataServiceHelper.load(entityKey, "id", filters, null, 100001);
                totalCount = countResult != null ? countResult.length : 0;
                // A result of exactly 100001 rows sets the cap flag, which later keeps hasMore
                // true regardless of page number.
                if (totalCount >= 100001) {
                    totalCountCapped = true;
                }
            } catch (Exception e) {
                // 计数查询失败不影响主查询结果，仅打日志并将 totalCount 置为 0
                log.warn("filterBill [{}]: count query failed, totalCount will be 0: {}", entityKey, e.getMessage());
            }

            // ========== 4. 执行查询 ==========
            List<String> validKeys = new ArrayList<>();
            // executeQuery fills validKeys with every trimmed requested key, dotted ones included,
            // in request order; the three passes below iterate it.
            DynamicObject[] results = executeQuery(entityKey, fieldKeys, filters, pageIndex, pageSize, validKeys);

            // ========== 5. 构建结果列表 ==========
            List<Map<String, Object>> dataList = new ArrayList<>(results == null ? 0 : results.length);
            // First pass handles only undotted keys; a key whose read throws is left out of the
            // item entirely rather than output as null.
            if (results != null) {
                for (DynamicObject row : results) {
                    Map<String, Object> item = new LinkedHashMap<>(validKeys.size());
                    for (String key : validKeys) {
                        // 不含 "." 的简单字段
                        if (key.indexOf('.') >= 0) {
                            continue; // 分录字段在第二遍处理
                        }
                        Object val;
                        try {
                            val = row.get(key);
                        } catch (Exception ignored) {
                            // 字段可能在当前实体上不存在，跳过
                            continue;
                        }
                        // Reference values become an id/number/name map; other fields of the
                        // referenced record are not output here.
                        if (val instanceof DynamicObject) {
                            // BD引用字段：输出该记录的 id/number/name
                            DynamicObject refObj = (DynamicObject) val;
                            Map<String, Object> refMap = new LinkedHashMap<>();
                            refMap.put("id", refObj.getPkValue() != null ? refObj.getPkValue().toString() : null);
                            Object refNum = refObj.get("number");
                            refMap.put("number", refNum != null ? refNum.toString() : null);
                            Object refName = refObj.get("name");
                            refMap.put("name", refName != null ? refName.toString() : null);
                            // 如果refObj未预加载number/name，尝试加载完整记录
                            if (refNum == null && refName == null) {
                                try {
                                    DynamicObject fullObj = BusinessDataServiceHelper.loadSingle(
                                            refObj.getDataEntityType().getName(),
                                            new QFilter[]{new QFilter("id", "=", refObj.getPkValue())});
                                    if (fullObj != null) {
                                        Object fullNum = fullObj.get("number");
                                        refMap.put("number", fullNum != null ? fullNum.toString() : null);
                                        Object fullName = fullObj.get("name");
                                        refMap.put("name", fullName != null ? fullName.toString() : null);
                                    }
                                } catch (Exception ignored) {
                                    // 加载失败时保留已有的 id/number/name
                                }
                            }
                            // Because this is a Map, the third pass can later add child values
                            // such as material.masterid into it.
                            item.put(key, refMap);
                        } else if (val instanceof DynamicObjectCollection) {
                            // 分录集合（如 treeentryentity）：自动展开分录所有字段
                            DynamicObjectCollection entries = (DynamicObjectCollection) val;
                            List<Map<String, Object>> entryList = new ArrayList<>(entries.size());
                            // An undotted collection key, such as treeentryentity in the
                            // pom_mftorder defaults, outputs every property of each entry; nested
                            // references keep only id/number/name and deeper collections become a
                            // placeholder string.
                            for (DynamicObject entry : entries) {
                                Map<String, Object> entryMap = new LinkedHashMap<>();
                                for (IDataEntityProperty prop : entry.getDataEntityType().getProperties()) {
                                    String propName = prop.getName();
                                    Object propVal = entry.get(propName);
                                    if (propVal instanceof DynamicObject) {
                                        // 分录内的BD引用字段：输出该记录的 id/number/name
                                        DynamicObject refObj = (DynamicObject) propVal;
                                        Map<String, Object> refMap = new LinkedHashMap<>();
                                        refMap.put("id", refObj.getPkValue() != null ? refObj.getPkValue().toString() : null);
                                        Object refNum = refObj.get("number");
                                        refMap.put("number", refNum != null ? refNum.toString() : null);
                                        Object refName = refObj.get("name");
                                        refMap.put("name", refName != null ? refName.toString() : null);
                                        entryMap.put(propName, refMap);
                                    } else if (propVal instanceof DynamicObjectCollection) {
                                        // 分录内的嵌套集合：输出类型占位
                                        entryMap.put(propName, "[nested-collection]");
                                    } else {
                                        // Scalars are stringified, so numbers, dates and booleans
                                        // all reach the caller as text.
                                        entryMap.put(propName, propVal != null ? propVal.toString() : null);
                                    }
                                }
                                entryList.add(entryMap);
                            }
                            item.put(key, entryList);
                        } else {
                            // Null stays null rather than becoming the string "null".
                            item.put(key, val != null ? val.toString() : null);
                        }
                    }

                    // 第二遍：处理分录字段分组
                    // 预扫描：找出所有 entryKey.childKey 格式的字段，按 entryKey 分组
                    Map<String, List<String>> collectionChildFields = new LinkedHashMap<>();
                    // Groups dotted keys by their first segment, but only when that segment is a
                    // collection on this row; dotted keys under references or scalars are left for
                    // the third pass.
                    for (String key : validKeys) {
                        int dotIdx = key.indexOf('.');
                        if (dotIdx < 0) {
                            continue;
                        }
                        String parentKey = key.substring(0, dotIdx);
                        // 仅对分录集合进行收集（不对 BD 引用字段做子字段提取）
                        Object parentVal;
                        try {
                            parentVal = row.get(parentKey);
                        } catch (Exception ignored) {
                            continue;
                        }
                        if (parentVal instanceof DynamicObjectCollection) {
                            // Example: keys treeentryentity.a and treeentryentity.b give the group
                            // treeentryentity → [a, b]; deeper keys keep their remaining path,
                            // e.g. operationentryentity.processequipmentid.
                            collectionChildFields.computeIfAbsent(parentKey, k -> new ArrayList<>()).add(key.substring(dotIdx + 1));
                        }
                    }

                    // 对每个分录集合，批量提取子字段（BD引用仅取 id/number/name）
                    for (Map.Entry<String, List<String>> collEntry : collectionChildFields.entrySet()) {
                        // This item.put at the end of the loop replaces any full expansion of the
                        // same collection from the first pass, so requesting both treeentryentity
                        // and treeentryentity.a yields only the selected children.
                        String parentKey = collEntry.getKey();
                        List<String> childKeys = collEntry.getValue();
                        DynamicObjectCollection entries;
                        try {
                            // A read failure skips this collection, leaving whatever the first
                            // pass wrote for it.
                            entries = row.getDynamicObjectCollection(parentKey);
                        } catch (Exception ignored) {
                            continue;
                        }
                        List<Map<String, Object>> entryList = new ArrayList<>(entries.size());
                        for (DynamicObject entryObj : entries) {
                            Map<String, Object> entryMap = new LinkedHashMap<>();
                            for (String childKey : childKeys) {
                                // 支持多层子字段（如 treeentryentity.operationentryentity.processequipmentid）
                                int entryDot = childKey.indexOf('.');
                                // A child key with a further dot is merged into an existing map
                                // only when an earlier child key in the same entry already
                                // produced a reference map for its first segment; order in
                                // fieldKeys therefore matters.
                                if (entryDot > 0) {
                                    // 嵌套情况：childKey = "child.grandchild"，取 child 作为 parentKey，grandchild 作为新 childKey
                                    String entryParent = childKey.substring(0, entryDot);
                                    String entryChild = childKey.substring(entryDot + 1);
                                    // 若 entryMap 中 entryParent 已是 Map 形态，则把 grandchild 写入该 Map
                                    Object existingRef = entryMap.get(entryParent);
                                    if (existingRef instanceof Map) {
                                        @SuppressWarnings("unchecked")
                                        Map<String, Object> existingMap = (Map<String, Object>) existingRef;
                                        // 只取 grandchild 字段的 toString()
                                        Object subVal;
                                        try {
                                            // Reads the grandchild from the referenced object
                                            // directly; a non-reference parent or a failing read
                                            // stores null instead of skipping.
                                            Object parentRef = entryObj.get(entryParent);
                                            subVal = (parentRef instanceof DynamicObject) ? ((DynamicObject) parentRef).get(entryChild) : null;
                                        } catch (Exception ignored) {
                                            subVal = null;
                                        }
                                        existingMap.put(entryChild, subVal != null ? subVal.toString() : null);
                                        // Skips the general path so the dotted child key is not
                                        // also written as its own entry key.
                                        continue;
                                    }
                                }
                                Object childVal;
                                try {
                                    // Without a prior map, the whole remaining path is read from
                                    // the entry and stored under that dotted key.
                                    childVal = entryObj.get(childKey);
                                } catch (Exception ignored) {
                                    // 分录集合中该子字段不存在，跳过
                                    continue;
                                }
                                // Entry references follow the same id/number/name shape as
                                // top-level ones, without the reload attempt made in the first
                                // pass.
                                if (childVal instanceof DynamicObject) {
                                    DynamicObject refObj = (DynamicObject) childVal;
                                    Map<String, Object> refMap = new LinkedHashMap<>();
                                    refMap.put("id", refObj.getPkValue() != null ? refObj.getPkValue().toString() : null);
                                    Object refNum = refObj.get("number");
                                    refMap.put("number", refNum != null ? refNum.toString() : null);
                                    Object refName = refObj.get("name");
                                    refMap.put("name", refName != null ? refName.toString() : null);
                                    entryMap.put(childKey, refMap);
                                } else if (childVal instanceof DynamicObjectCollection) {
                                    // 分录内的嵌套集合：输出类型占位
                                    entryMap.put(childKey, "[nested-collection]");
                                } else {
                                    entryMap.put(childKey, childVal != null ? childVal.toString() : null);
                                }
                            }
                            entryList.add(entryMap);
                        }
                        // Each entry map holds only the requested children, in request order.
                        item.put(parentKey, entryList);
                    }
                    // 处理父字段不是分录集合的带点字段（如 materialplan.masterid）：
                    // 若 item 中父字段已是 Map，则将 child 字段直接写入该 Map
                    for (String key : validKeys) {
                        int dotIdx = key.indexOf('.');
                        if (dotIdx < 0) continue;
                        String parentKey = key.substring(0, dotIdx);
                        // Keys already grouped under a collection were output by the second pass
                        // and are not repeated here.
                        if (collectionChildFields.containsKey(parentKey)) continue; // 已由 collection 分支处理
                        String childKey = key.substring(dotIdx + 1);
                        Object parentVal;
                        try {
                            parentVal = row.get(parentKey);
                        } catch (Exception ignored) {
                            continue;
                        }
                        Object childVal;
                        // A reference parent yields its child field; any other parent value,
                        // including null, is output as the child value itself.
                        if (parentVal instanceof DynamicObject) {
                            childVal = ((DynamicObject) parentVal).get(childKey);
                        } else {
                            childVal = parentVal;
                        }
                        String childValStr = childVal != null ? childVal.toString() : null;
                        Object existing = item.get(parentKey);
                        // Example: with fieldKeys "materialplan,materialplan.masterid" the
                        // masterid lands inside the materialplan map; with only
                        // "materialplan.masterid" the item gets a flat key
                        // "materialplan.masterid".
                        if (existing instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> refMap = (Map<String, Object>) existing;
                            refMap.put(childKey, childValStr);
                        } else {
                            // 父字段未输出为 Map 时，以完整 key 输出子字段值
                            item.put(key, childValStr);
                        }
                    }

                    // Rows keep the order returned by the page query, which sorts by id.
                    dataList.add(item);
                }
            }

            // ========== 6. 组装返回结果 ==========
            Map<String, Object> result = new LinkedHashMap<>(12);
            // totalCount is 0 both for no matches and for a failed count query; the result does
            // not tell them apart.
            result.put("totalCount", totalCount);
            result.put("count", dataList.size());
            result.put("entityNumber", entityKey);
            result.put("orgFiltered", orgFiltered);
            result.put("materialFiltered", StringUtils.isNotBlank(material));
            result.put("page", pageNum);
            // pageSize echoes the clamped value. hasMore below needs a full page; then with a
            // known, uncapped total it compares rows consumed so far: page 3 of size 100 with
            // total 300 gives 300 < 300, false, while a total of 0 or a capped count keeps it
            // true.
            result.put("pageSize", pageSize);
            // 根据实际返回条数判断是否有下一页；已知总条数（计数成功且未达上限）时，总条数已取完则无下一页
            result.put("hasMore", dataList.size() >= pageSize
                    && (totalCount == 0 || totalCountCapped || (long) pageNum * pageSize < totalCount));
            // 若总条数达到 100001 上限，提示调用方数据量超过上限
            if (totalCountCapped) {
                result.put("totalCountCapped", true);
            }
            result.put("list", dataList);
            return CustomApiResult.success(result);

        } catch (Exception e) {
            // Logs with the raw entityNumber as received, before trimming.
            log.error("filterBill [" + entityNumber + "] error", e);
            // The failure text includes the exception message, so platform error details reach the
            // caller.
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("查询失败: %1$s", "BillQueryApiService_3", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 将传入值（物料ID或编码）解析为物料Long ID。
     * <pre>
     *   1. 先按 number 精确查 bd_material（支持编码输入）；
     *   2. 若 number 未命中，按数字处理（支持物料ID输入）；
     *   3. 都不命中返回 null。
     * </pre>
     *
     * @param materialParam material 入参（物料ID或物料编码）
     * @return 物料 Long ID，未找到返回 null
     */
    private Long resolveMaterialId(String materialParam) {
        // 1. 先按 number 精确查 bd_material
        try {
            // Number lookup runs first, so a numeric string that is also some material's number
            // resolves to that material, not to the id it spells.
            DynamicObject matObj = BusinessDataServiceHelper.loadSingle("bd_material",
                    new QFilter[]{new QFilter("number", "=", materialParam)});
            if (matObj != null) {
                return matObj.getLong("id");
            }
        } catch (Exception e) {
            log.warn("resolveMaterialId: query bd_material by number[{}] failed: {}", materialParam, e.getMessage());
        }
        // 2. 按数字处理（支持物料ID入参）
        try {
            // A numeric string is returned without checking that such a material exists, so null
            // results only from non-numeric input with no matching number.
            return Long.parseLong(materialParam);
        } catch (NumberFormatException ignored) {
        }
        // Null tells filterBill to answer 400 with the original parameter in the message.
        return null;
    }

    /**
     * 将传入值（组织ID或编码）解析为组织Long ID。
     *
     * @param orgParam useOrg 入参
     * @return 组织 Long ID，未找到返回 null
     */
    private Long resolveOrgId(String orgParam) {
        try {
            // Same two-step resolution as resolveMaterialId, against bos_org: number match first,
            // then a numeric id taken as given.
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingle("bos_org",
                    new QFilter[]{new QFilter("number", "=", orgParam)});
            if (orgObj != null) {
                return orgObj.getLong("id");
            }
        } catch (Exception e) {
            log.warn("resolveOrgId: query bos_org by number[{}] failed: {}", orgParam, e.getMessage());
        }
        try {
            // Values outside the long range or with non-digit characters fall through to null.
            return Long.parseLong(orgParam);
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    /**
     * 解析 pageSize 参数。
     *
     * @param pageSize 入参
     * @return 有效分页条数，默认100，最大2000
     */
    private int parsePageSize(String pageSize) {
        // Starts from 100 so blank or unparsable input keeps the default.
        int size = 100;
        if (StringUtils.isNotBlank(pageSize)) {
            try {
                size = Integer.parseInt(pageSize.trim());
            } catch (NumberFormatException ignored) {
                // 保持默认值
            }
        }
        // Zero and negatives fall back to the default rather than the lower bound 1.
        if (size <= 0) {
            size = 100;
        }
        // Caps one request at 2000 rows; "2500" becomes 2000.
        if (size > 2000) {
            size = 2000;
        }
        return size;
    }

    /**
     * 解析 page 参数。
     *
     * @param page 入参
     * @return 有效页码，从1开始，默认1
     */
    private int parsePage(String page) {
        // Blank, unparsable and values below 1 all give page 1, so a bad page never fails the
        // request.
        int p = 1;
        if (StringUtils.isNotBlank(page)) {
            try {
                p = Integer.parseInt(page.trim());
            } catch (NumberFormatException ignored) {
                // 保持默认值1
            }
        }
        // Example: "-3" parses but is raised to 1.
        if (p < 1) {
            p = 1;
        }
        return p;
    }

    /**
     * 解析第二层多值额外过滤条件（extraFilters）。
     * 每项形如 {"field":"status","op":"in","value":"A,B,C"}。
     *
     * @param extraFilters 第二层多值参数
     * @return QFilter 列表
     */
    private List<QFilter> parseExtraFilters(List<Map<String, Object>> extraFilters) {
        // Returns an empty list rather than null so callers can addAll directly.
        List<QFilter> result = new ArrayList<>();
        if (extraFilters == null || extraFilters.isEmpty()) {
            return result;
        }
        // Items are handled independently; a skipped item never stops the ones after it.
        for (Map<String, Object> item : extraFilters) {
            if (item == null) {
                continue;
            }
            Object fieldObj = item.get("field");
            Object opObj = item.get("op");
            Object valueObj = item.get("value");
            // Field and op are trimmed but the value is not, so surrounding spaces in a value
            // reach the filter, except for in lists, whose pieces are trimmed later.
            String field = fieldObj != null ? fieldObj.toString().trim() : null;
            String op = opObj != null ? opObj.toString().trim() : null;
            String value = valueObj != null ? valueObj.toString() : null;
            // An item missing field or op is dropped silently, without the warning an unknown
            // operator gets.
            if (StringUtils.isBlank(field) || StringUtils.isBlank(op)) {
                continue;
            }
            // Null from buildQFilter means unknown operator or empty in-list; those items are
            // dropped too.
            QFilter qf = buildQFilter(field, op, value);
            if (qf != null) {
                result.add(qf);
            }
        }
        return result;
    }

    /**
     * 执行 BusinessDataServiceHelper.load 查询，同时收集有效字段 key 列表。
     *
     * @param entityKey 实体编码
     * @param fieldKeys 请求的字段 key 列表（逗号分隔）
     * @param filters   过滤条件
     * @param pageIndex 分页起始（0基）
     * @param pageSize  每页条数
     * @param validKeys 输出参数：有效字段 key 列表
     * @return DynamicObject 数组
     */
    private DynamicObject[] executeQuery(String entityKey, String fieldKeys, QFilter[] filters,
                                         int pageIndex, int pageSize, List<String> validKeys) {
        // 构建 select properties（去重，保持顺序）
        // 带点的嵌套字段（如 a.b.c）同时加入各级前缀路径和完整路径
        LinkedHashSet<String> selectFieldSet = new LinkedHashSet<>();
        // Splits on commas; empty pieces from ",," or a trailing comma are ignored.
        for (String f : fieldKeys.split(",")) {
            String trimmed = f.trim();
            if (!trimmed.isEmpty()) {
                // validKeys keeps duplicates, so a repeated key is processed twice and the later
                // value overwrites the same item entry.
                validKeys.add(trimmed);
                int dot = trimmed.indexOf('.');
                if (dot < 0) {
                    selectFieldSet.add(trimmed);
                } else {
                    // 拆分后依次加入每个前缀子路径（对应 a.b.c 拆成 "a" / "a.b" 两个）
                    String[] parts = trimmed.split("\\.");
                    // Builds each ancestor path so the load brings in the intermediate reference
                    // or entry objects the output passes read from.
                    StringBuilder parentPath = new StringBuilder();
                    // 逐级累加前缀（最后一级即完整 trimmed 本身由下方 add 保证）
                    for (int i = 0; i < parts.length - 1; i++) {
                        if (i > 0) {
                            parentPath.append('.');
                        }
                        parentPath.append(parts[i]);
                        // Example: "a.b.c" adds "a", then "a.b", then "a.b.c"; the set keeps
                        // first-seen order and drops repeats across keys.
                        selectFieldSet.add(parentPath.toString());
                    }
                    // 最后把完整的多层路径也加入
                    selectFieldSet.add(trimmed);
                }
            }
        }
        // The joined string is the select-property list for the load; dotted keys are not rejected
        // or checked against the entity here.
        String selectProperties = String.join(",", selectFieldSet);
        // Sorted by id so consecutive pages do not overlap; pageIndex is the zero-based page from
        // filterBill.
        return BusinessDataServiceHelper.load(entityKey, selectProperties, filters, "id", pageIndex, pageSize);
    }

    /**
     * 将 field/op/value 三元组构建为 QFilter。
     *
     * @param field 字段名
     * @param op    操作符（=/!=/&gt;/&gt;=/&lt;/&lt;=/like/in）
     * @param value 值
     * @return QFilter，op 非法或 in 的值为空时返回 null
     */
    private QFilter buildQFilter(String field, String op, String value) {
        // Callers already reject blank field and op, so this only guards direct null calls.
        if (field == null || op == null) {
            return null;
        }
        // Lowercasing lets "LIKE" and "In" match; symbolic operators are unaffected.
        switch (op.trim().toLowerCase()) {
            case "=":
                return new QFilter(field, "=", value);
            case "!=":
                return new QFilter(field, "!=", value);
            case ">":
                return new QFilter(field, ">", value);
            case ">=":
                return new QFilter(field, ">=", value);
            case "<":
                return new QFilter(field, "<", value);
            case "<=":
                return new QFilter(field, "<=", value);
            case "like":
                // Same wrapping rule as the name filter; a null value is passed through unwrapped.
                String likeVal = value;
                if (likeVal != null && !likeVal.contains("%")) {
                    likeVal = "%" + likeVal + "%";
                }
                return new QFilter(field, "like", likeVal);
            case "in":
                if (StringUtils.isBlank(value)) {
                    return null;
                }
                // Empty pieces are kept: "A,,B" gives ["A", "", "B"], and each piece is trimmed,
                // so "A, B" gives ["A", "B"].
                String[] parts = value.split(",");
                List<String> inList = new ArrayList<>(parts.length);
                for (String p : parts) {
                    inList.add(p.trim());
                }
                // The list of strings is passed as the in-value.
                return new QFilter(field, "in", inList);
            default:
                // Unsupported operators such as "not in" are logged and dropped while the query
                // still runs with the other filters.
                log.warn("buildQFilter: unknown op [{}], filter skipped", op);
                return null;
        }
    }
}
