/*
 * Exposes two OpenAPI POST endpoints that turn caller-supplied codes into database IDs, call a
 * product-data microservice to expand a bill of materials, and read the expanded rows back from a
 * distributed cache. expandBom trims its inputs and resolves every code field through
 * resolveNumberToId, using one batched query per entity. It rejects any code left unresolved,
 * fills defaults through validateAndFillDefaults, and then reads each result's rows by its
 * dataKey. expandConfigBomBatch resolves its codes one entity at a time, sends a newly generated
 * uuid with the request, reads each returned cache key and then asks the service to clear the
 * cache. Both endpoints catch exceptions and report problems as CustomApiResult failures with code
 * 400 or 500.
 */
package kd.mpscmm.msplan.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * BOM展开通用接口
 *
 * 所有编码入参（materialid/org/bomId/expandConfig/version/wbs/auxproperty/configcode/replaceno）
 * 均接受 number 编码字符串，接口内部自动解析为 ID。
 */
@ApiController(value = "msplan", desc = "BOM展开通用接口")
public class BomExpandApiService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Instance logger used by every method. resolveField and queryIdsByNumbers log localized
     * templates that still contain {} placeholders, which are filled from the extra arguments.
     */
    private final Log log = LogFactory.getLog(BomExpandApiService.class);

    /**
     * Returns 400 for a missing or unknown code and for an invalid showtype. Returns 500 for a
     * failed service call, a reply that is blank or cannot be parsed, or any other exception. On
     * success the map holds results, one entry per non-null element of the service reply, and
     * total.
     */
    @ApiPostMapping(value = "expandBom", methodParamNames = {"materialid", "org", "bomId", "expandConfig", "version", "wbs", "auxproperty", "configcode", "replaceno", "searchDate", "showtype", "num", "purexpand", "model"})
    public CustomApiResult<Map<String, Object>> expandBom(
            @ApiParam("产品物料编码") String materialid,
            @ApiParam("BOM创建组织编码") String org,
            @ApiParam("BOM表头编码") String bomId,
            @ApiParam("BOM展开设置编码") String expandConfig,
            @ApiParam("BOM版本编码") String version,
            @ApiParam("WBS编码") String wbs,
            @ApiParam("辅助属性编码") String auxproperty,
            @ApiParam("配置号编码") String configcode,
            @ApiParam("替代号编码") String replaceno,
            @ApiParam("查询时间毫秒戳") Long searchDate,
            @ApiParam("展开方式A=逐级/B=综合") String showtype,
            @ApiParam("产品物料数量") BigDecimal num,
            @ApiParam("外购件是否向下展开") Boolean purexpand,
            @ApiParam("业务领域") String model) {
        // The outer try turns any exception not handled below into a 500 result carrying the
        // exception message. That includes a database failure thrown on from queryIdsByNumbers.
        try {
            // ========== 参数空串剔除 ==========
            JSONObject item = new JSONObject();
            // Blank and whitespace-only strings are treated as absent, and every kept string is
            // trimmed. The fallback check below therefore also rejects "   " for materialid and org,
            // and the code lookups never see surrounding spaces.
            if (StringUtils.isNotBlank(materialid))   item.put("materialid", materialid.trim());
            if (StringUtils.isNotBlank(org))            item.put("org", org.trim());
            if (StringUtils.isNotBlank(bomId))          item.put("bomId", bomId.trim());
            if (StringUtils.isNotBlank(expandConfig))   item.put("expandConfig", expandConfig.trim());
            if (StringUtils.isNotBlank(version))        item.put("version", version.trim());
            if (StringUtils.isNotBlank(wbs))            item.put("wbs", wbs.trim());
            if (StringUtils.isNotBlank(auxproperty))     item.put("auxproperty", auxproperty.trim());
            if (StringUtils.isNotBlank(configcode))     item.put("configcode", configcode.trim());
            if (StringUtils.isNotBlank(replaceno))      item.put("replaceno", replaceno.trim());
            if (searchDate != null)                      item.put("searchDate", searchDate);
            if (StringUtils.isNotBlank(showtype))       item.put("showtype", showtype.trim());
            if (num != null)                             item.put("num", num);
            if (purexpand != null)                      item.put("purexpand", purexpand);
            if (StringUtils.isNotBlank(model))           item.put("model", model.trim());

            // ========== 兜底校验 materialid 和 org ==========
            if (item.get("materialid") == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "缺少必填字段: materialid（产品物料编码）", "BomExpandApiService_14",
                        "mpscmm-msplan-webapi"));
            }
            if (item.get("org") == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "缺少必填字段: org（BOM创建组织编码）", "BomExpandApiService_15",
                        "mpscmm-msplan-webapi"));
            }

            // ========== 包装为JSONArray ==========
            JSONArray filterArray = new JSONArray();
            // The payload sent to the expansion service is this array, so it holds exactly one
            // request here. validateAndFillDefaults is called with index 0, so its messages number
            // this request as the first.
            filterArray.add(item);

            // ========== 解析所有编码为ID（num→id）==========
            // 找到的编码替换为ID，未找到的保留原值
            resolveNumberToId(filterArray);

            // ========== 解析后二次校验 ==========
            // materialid 解析后仍非Long → number不存在
            Object materialidVal = item.get("materialid");
            // The fallback check above already guarantees that materialid and org are non-null, so
            // these checks only tell resolved values from unresolved ones. resolveField replaces a
            // code with a Long only when a row matched and otherwise leaves the String in place; a
            // failed lookup throws instead. bomId and version are optional and are skipped when absent.
            if (materialidVal != null && !(materialidVal instanceof Long)) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString(
                        "未找到物料编码[%s]对应的ID，请确认编码是否正确", "BomExpandApiService_22",
                        "mpscmm-msplan-webapi"), materialidVal));
            }
            // org 解析后仍非Long → number不存在
            Object orgVal = item.get("org");
            // Example: org "  1001 " was trimmed to "1001". If bos_org has a row numbered 1001,
            // the value is now that row's Long id; otherwise the String "1001" remains and this
            // branch reports it with 400.
            if (orgVal != null && !(orgVal instanceof Long)) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString(
                        "未找到组织编码[%s]对应的ID，请确认编码是否正确", "BomExpandApiService_23",
                        "mpscmm-msplan-webapi"), orgVal));
            }
            // bomId 解析后仍非Long → number不存在（bomId可选，有值才校验）
            Object bomIdVal = item.get("bomId");
            if (bomIdVal != null && !(bomIdVal instanceof Long)) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString(
                        "未找到BOM表头编码[%s]对应的ID，请确认编码是否正确", "BomExpandApiService_24",
                        "mpscmm-msplan-webapi"), bomIdVal));
            }
            // version 解析后仍非Long → number不存在（version可选，有值才校验）
            Object versionVal = item.get("version");
            if (versionVal != null && !(versionVal instanceof Long)) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString(
                        "未找到BOM版本编码[%s]对应的ID，请确认编码是否正确", "BomExpandApiService_25",
                        "mpscmm-msplan-webapi"), versionVal));
            }
            // 其余编码字段（展开设置、WBS、辅助属性、配置号、替代号）解析后仍非Long → number不存在
            for (String codeField : new String[]{"expandConfig", "wbs", "auxproperty", "configcode", "replaceno"}) {
                // The raw field name, not a label, is substituted as %1$s, so an unknown WBS code
                // is reported under the name wbs. Fields are checked in this array order and only
                // the first unresolved one is reported.
                Object codeVal = item.get(codeField);
                if (codeVal != null && !(codeVal instanceof Long)) {
                    return CustomApiResult.fail("400", String.format(ResManager.loadKDString(
                            "未找到%1$s编码[%2$s]对应的ID，请确认编码是否正确", "BomExpandApiService_29",
                            "mpscmm-msplan-webapi"), codeField, codeVal));
                }
            }

            // ========== 填充默认值 + 校验 ==========
            String validateMsg = validateAndFillDefaults(item, 0);
            // validateAndFillDefaults runs after resolution because it reads expandConfig,
            // version, wbs, auxproperty and replaceno with getLong. By now each of them is either
            // absent or a resolved Long, and only the absent ones receive defaults.
            if (validateMsg != null) {
                return CustomApiResult.fail("400", validateMsg);
            }

            // ========== 调用BOM展开微服务 ==========
            String filledParams = filterArray.toJSONString();
            // The JSON is serialized after defaults are filled, so the log line and the service
            // receive the same complete request.
            log.info("expandBom 调用开始，参数：{}", filledParams);

            long startTime = System.currentTimeMillis();
            String bomResult;
            try {
                // The service is invoked by name with the serialized array as its only argument,
                // and its reply is cast to a String. A failure here gets its own 500 message,
                // separate from the generic one in the outer catch.
                bomResult = (String) DispatchServiceHelper.invokeBizService(
                        "mmc", "pdm", "BOMSearchService", "bomExpandForMulType",
                        new Object[]{filledParams});
            } catch (Exception e) {
                log.error("调用BOM展开微服务失败", e);
                return CustomApiResult.fail("500", String.format(ResManager.loadKDString(
                        "调用BOM展开服务失败: %s", "BomExpandApiService_3",
                        "mpscmm-msplan-webapi"), e.getMessage()));
            }
            // Only the remote call is timed; resolution, validation and cache reads are not
            // included in callCost.
            long callCost = System.currentTimeMillis() - startTime;
            log.info("expandBom 微服务调用耗时: {}ms", callCost);

            // A blank reply here and an empty parsed array below both produce the same 500 message
            // saying the result is empty.
            if (StringUtils.isBlank(bomResult)) {
                return CustomApiResult.fail("500", ResManager.loadKDString(
                        "BOM展开服务返回结果为空", "BomExpandApiService_4",
                        "mpscmm-msplan-webapi"));
            }

            // ========== 解析结果 ==========
            JSONArray resultArr;
            try {
                // A reply that is not a JSON array is logged in full together with the parse error
                // and answered with 500.
                resultArr = JSONArray.parseArray(bomResult);
            } catch (Exception e) {
                log.error("解析BOM展开结果失败，原始结果：{}", bomResult, e);
                return CustomApiResult.fail("500", String.format(ResManager.loadKDString(
                        "解析BOM展开结果失败: %s", "BomExpandApiService_5",
                        "mpscmm-msplan-webapi"), e.getMessage()));
            }

            if (resultArr == null || resultArr.isEmpty()) {
                return CustomApiResult.fail("500", ResManager.loadKDString(
                        "BOM展开服务返回结果为空", "BomExpandApiService_4",
                        "mpscmm-msplan-webapi"));
            }

            // ========== 组装返回结果，按dataKey从Redis读取展开数据 ==========
            List<Map<String, Object>> resultList = new ArrayList<>(resultArr.size());
            // The region name is fixed here, and every dataKey returned in the reply is looked up
            // in this one region.
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache("mmc-fmm-bomsearch");

            for (int i = 0; i < resultArr.size(); i++) {
                JSONObject resultObj = resultArr.getJSONObject(i);
                // Null elements are skipped, so total can be smaller than the number of elements
                // the service returned.
                if (resultObj == null) {
                    continue;
                }
                Map<String, Object> resultItem = new HashMap<>(8);
                // Boolean.TRUE.equals treats a missing or null success flag as a failure, so that
                // result gets null dataKey and data.
                boolean success = Boolean.TRUE.equals(resultObj.getBoolean("success"));
                resultItem.put("success", success);
                resultItem.put("count", resultObj.getInteger("count"));
                resultItem.put("msg", resultObj.getString("msg"));
                // The reply's data field is passed back as requestData, while the response key
                // data is kept for the cached expansion rows.
                resultItem.put("requestData", resultObj.getString("data"));

                if (success) {
                    String dataKey = resultObj.getString("dataKey");
                    resultItem.put("dataKey", dataKey);
                    // 直接传递Redis缓存数据给调用方，调用方自行处理
                    if (StringUtils.isNotBlank(dataKey)) {
                        // The entry is removed right after reading, whether or not it held data,
                        // so each dataKey yields its rows only once. A second read of the same key
                        // returns nothing.
                        String cacheData = (String) cache.get(dataKey);
                        // 用完即刻清除Redis缓存，避免残留
                        cache.remove(dataKey);
                        if (StringUtils.isNotBlank(cacheData)) {
                            try {
                                // Cached text that parses as a JSON array is returned as parsed
                                // structure. Any other text is returned as the raw string instead
                                // of failing the whole request.
                                resultItem.put("data", JSON.parseArray(cacheData));
                            } catch (Exception e) {
                                resultItem.put("data", cacheData);
                            }
                        } else {
                            resultItem.put("data", null);
                            log.warn("expandBom Redis缓存数据为空，dataKey：{}", dataKey);
                        }
                    } else {
                        // 无dataKey，不读取Redis
                        resultItem.put("data", null);
                    }
                } else {
                    resultItem.put("dataKey", null);
                    resultItem.put("data", null);
                    // i is zero-based in this log line, unlike the one-based request numbering in
                    // validation messages.
                    log.warn("expandBom 第{}个展开请求失败：{}", i, resultObj.getString("msg"));
                }
                resultList.add(resultItem);
            }

            Map<String, Object> response = new HashMap<>(4);
            response.put("results", resultList);
            // total counts the entries collected, including failed ones, but not the skipped null
            // elements.
            response.put("total", resultList.size());

            return CustomApiResult.success(response);

        } catch (Exception e) {
            log.error("expandBom 发生异常", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString(
                    "BOM展开失败: %s", "BomExpandApiService_6",
                    "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * Returns 400 when configCodeList is blank, cannot be read as a JSON array, is empty, or holds
     * an unknown code, and also when org, matId, bomVer or workCenter is unknown. Returns 500 when
     * the service call fails, returns null, reports a non-success status, or sends back data that
     * is blank or unparsable. On success the map holds configCodeResults, one per non-blank cache
     * key, and total.
     */
    @ApiPostMapping(value = "expandConfigBomBatch",
            methodParamNames = {"configCodeList", "model", "org", "num", "purchaseExpand", "isNeedProRoute", "searchTime", "matId", "bomVer", "workCenter"})
    public CustomApiResult<Map<String, Object>> expandConfigBomBatch(
            @ApiParam("配置号编码集合，JSON数组格式如[\"001\",\"002\"]") String configCodeList,
            @ApiParam("业务领域，默认model_pdm") String model,
            @ApiParam("生产组织编码") String org,
            @ApiParam("数量，默认1") BigDecimal num,
            @ApiParam("外购件是否向下展开，默认true") Boolean purchaseExpand,
            @ApiParam("是否查询工艺路线，默认false") Boolean isNeedProRoute,
            @ApiParam("展开时间毫秒戳") Long searchTime,
            @ApiParam("物料编码，中间层展开时使用") String matId,
            @ApiParam("BOM版本编码") String bomVer,
            @ApiParam("工作中心编码") String workCenter) {
        try {
            // ========== 校验 configCodeList ==========
            if (StringUtils.isBlank(configCodeList)) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "configCodeList（配置号编码集合）不能为空", "BomExpandApiService_8",
                        "mpscmm-msplan-webapi"));
            }

            // 解析JSONArray
            JSONArray configCodeArr;
            try {
                // configCodeList arrives as JSON text such as ["001","002"]. Text that fastjson
                // cannot read as an array is answered with 400, and the parse error itself is not
                // returned.
                configCodeArr = JSONArray.parseArray(configCodeList.trim());
            } catch (Exception e) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "configCodeList格式错误，请传入合法的JSONArray字符串", "BomExpandApiService_7",
                        "mpscmm-msplan-webapi"));
            }

            // An empty array is rejected with the same message as a blank string.
            if (configCodeArr == null || configCodeArr.isEmpty()) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "configCodeList（配置号编码集合）不能为空", "BomExpandApiService_8",
                        "mpscmm-msplan-webapi"));
            }

            // ========== 构建参数对象 ==========
            JSONObject paramObject = new JSONObject();
            // The raw codes are stored first and are replaced by the resolved ID list further
            // down, before paramObject is serialized.
            paramObject.put("configCodeList", configCodeArr);
            if (StringUtils.isNotBlank(model)) {
                paramObject.put("model", model.trim());
            }
            // Options that were not supplied are left out here; the defaults block further down
            // fills them just before the call.
            if (num != null) paramObject.put("num", num);
            if (purchaseExpand != null) paramObject.put("purchaseExpand", purchaseExpand);
            if (isNeedProRoute != null) paramObject.put("isNeedProRoute", isNeedProRoute);
            if (searchTime != null) paramObject.put("searchTime", searchTime);

            // 处理各编码字段：按需查ID
            // org：传入则查ID，否则置0
            if (StringUtils.isNotBlank(org)) {
                Set<String> orgNums = new HashSet<>();
                orgNums.add(org.trim());
                // A database error in this lookup is thrown, not reported as an unknown org code.
                Map<String, Long> orgIdMap = queryIdsByNumbers("bos_org", orgNums);
                Long orgId = orgIdMap.get(org.trim());
                if (orgId == null) {
                    return CustomApiResult.fail("400", String.format(ResManager.loadKDString(
                            "未找到组织编码[%s]对应的ID，请确认编码是否正确", "BomExpandApiService_23",
                            "mpscmm-msplan-webapi"), org.trim()));
                }
                paramObject.put("org", orgId);
            } else {
                // Without org the request carries 0L instead of leaving the field out. matId,
                // bomVer and workCenter, in contrast, are omitted when blank.
                paramObject.put("org", 0L);
            }
            // matId：物料编码，可选，有值才查
            if (StringUtils.isNotBlank(matId)) {
                Set<String> matNums = new HashSet<>();
                matNums.add(matId.trim());
                // Each optional code is resolved with a single-element query. An unknown code
                // stops the request with 400 before the service is called.
                Map<String, Long> matIdMap = queryIdsByNumbers("bd_material", matNums);
                Long matIdVal = matIdMap.get(matId.trim());
                if (matIdVal == null) {
                    return CustomApiResult.fail("400", String.format(ResManager.loadKDString(
                            "未找到物料编码[%s]对应的ID，请确认编码是否正确", "BomExpandApiService_22",
                            "mpscmm-msplan-webapi"), matId.trim()));
                }
                paramObject.put("matId", matIdVal);
            }
            // bomVer：BOM版本编码，可选，有值才查
            if (StringUtils.isNotBlank(bomVer)) {
                Set<String> bomVerNums = new HashSet<>();
                bomVerNums.add(bomVer.trim());
                Map<String, Long> bomVerMap = queryIdsByNumbers("bd_bomversion_new", bomVerNums);
                Long bomVerVal = bomVerMap.get(bomVer.trim());
                if (bomVerVal == null) {
                    return CustomApiResult.fail("400", String.format(ResManager.loadKDString(
                            "未找到BOM版本编码[%s]对应的ID，请确认编码是否正确", "BomExpandApiService_25",
                            "mpscmm-msplan-webapi"), bomVer.trim()));
                }
                paramObject.put("bomVer", bomVerVal);
            }
            // workCenter：工作中心编码，可选，有值才查
            if (StringUtils.isNotBlank(workCenter)) {
                Set<String> workCenterNums = new HashSet<>();
                workCenterNums.add(workCenter.trim());
                Map<String, Long> workCenterMap = queryIdsByNumbers("mpdm_workcentre", workCenterNums);
                Long workCenterVal = workCenterMap.get(workCenter.trim());
                if (workCenterVal == null) {
                    return CustomApiResult.fail("400", String.format(ResManager.loadKDString(
                            "未找到工作中心编码[%s]对应的ID，请确认编码是否正确", "BomExpandApiService_26",
                            "mpscmm-msplan-webapi"), workCenter.trim()));
                }
                paramObject.put("workCenter", workCenterVal);
            }

            // configCodeArr 中每个元素是配置号编码，需转为ID
            Set<String> configNumbers = new HashSet<>();
            // Blank elements are ignored, and codes are trimmed before lookup. The set removes
            // duplicates, so each distinct code is queried once.
            for (int i = 0; i < configCodeArr.size(); i++) {
                String configNum = configCodeArr.getString(i);
                if (StringUtils.isNotBlank(configNum)) {
                    configNumbers.add(configNum.trim());
                }
            }
            // Example: ["001", " 002", "", "001"] gives the set {001, 002} and one query. If both
            // codes exist, the ID list becomes [id(001), id(002), id(001)]: order and repeats are
            // kept and the blank element is dropped.
            Map<String, Long> configIdMap = configNumbers.isEmpty()
                    ? new HashMap<>(0)
                    : queryIdsByNumbers("bd_configuredcode", configNumbers);
            // 逐个校验配置号编码是否存在
            for (int i = 0; i < configCodeArr.size(); i++) {
                String configNum = configCodeArr.getString(i);
                // Every non-blank element must resolve, so the ID list built next never receives a
                // null. The error message quotes the element as sent, before trimming.
                if (StringUtils.isNotBlank(configNum) && !configIdMap.containsKey(configNum.trim())) {
                    return CustomApiResult.fail("400", String.format(ResManager.loadKDString(
                            "未找到配置号编码[%s]对应的ID，请确认编码是否正确", "BomExpandApiService_20",
                            "mpscmm-msplan-webapi"), configNum));
                }
            }
            JSONArray configIdList = new JSONArray();
            for (int i = 0; i < configCodeArr.size(); i++) {
                String configNum = configCodeArr.getString(i);
                if (StringUtils.isNotBlank(configNum)) {
                    configIdList.add(configIdMap.get(configNum.trim()));
                }
            }
            // The service receives IDs, not codes, in configCodeList, in the same order as the
            // non-blank input elements.
            paramObject.put("configCodeList", configIdList);

            // 默认uuid：按实体bd_configuredcode生成新的长整型ID
            Long uuid = paramObject.getLong("uuid");
            // paramObject receives no uuid above, so a fresh ID is generated here on every call
            // from the bd_configuredcode ID sequence. The same uuid travels in the expansion call
            // and in the later cache-clear call, which receives the same serialized paramObject.
            if (uuid == null || uuid.equals(0L)) {
                uuid = ORM.create().genLongIds("bd_configuredcode", 1)[0];
                paramObject.put("uuid", uuid);
            }

            // 默认值
            if (StringUtils.isBlank(paramObject.getString("model"))) {
                // model was stored only when it was non-blank, so this only fills a model that was
                // absent.
                paramObject.put("model", "model_pdm");
            }
            if (paramObject.getBigDecimal("num") == null) {
                paramObject.put("num", BigDecimal.ONE);
            }
            if (paramObject.getBoolean("purchaseExpand") == null) {
                paramObject.put("purchaseExpand", true);
            }
            if (paramObject.getBoolean("isNeedProRoute") == null) {
                paramObject.put("isNeedProRoute", false);
            }
            // searchTime默认当前时间
            if (paramObject.getLong("searchTime") == null) {
                // searchTime defaults to the time of this call, in milliseconds.
                paramObject.put("searchTime", System.currentTimeMillis());
            }

            // ========== 调用配置BOM批量展开微服务 ==========
            log.info("expandConfigBomBatch 调用开始，配置号数量：{}，uuid：{}", configCodeArr.size(), uuid);
            long startTime = System.currentTimeMillis();
            JSONObject returnJson;
            try {
                // Unlike the BOM expansion service, this one replies with a JSONObject. The
                // request is passed as the text of paramObject.
                returnJson = (JSONObject) DispatchServiceHelper.invokeBizService(
                        "mmc", "pdm", "proConfigListQueryService",
                        "getBatchProdConfigListByFeature", new Object[]{paramObject.toString()});
            } catch (Exception e) {
                log.error("调用配置BOM批量展开服务失败", e);
                return CustomApiResult.fail("500", String.format(ResManager.loadKDString(
                        "调用配置BOM批量展开服务失败: %s", "BomExpandApiService_10",
                        "mpscmm-msplan-webapi"), e.getMessage()));
            }
            long callCost = System.currentTimeMillis() - startTime;
            log.info("expandConfigBomBatch 微服务调用耗时: {}ms", callCost);

            if (returnJson == null) {
                return CustomApiResult.fail("500", ResManager.loadKDString(
                        "配置BOM批量展开服务返回结果为空", "BomExpandApiService_11",
                        "mpscmm-msplan-webapi"));
            }

            // ========== 解析返回结果 ==========
            String status = returnJson.getString("status");
            // The status check is case-insensitive and accepts either success or true. Any other
            // value, including a missing status, gives 500 with the reply's msg, or a localized
            // unknown-error text when msg is blank.
            boolean callSuccess = "success".equalsIgnoreCase(status) || "true".equalsIgnoreCase(status);
            if (!callSuccess) {
                String errMsg = returnJson.getString("msg");
                log.warn("expandConfigBomBatch 调用失败：{}", errMsg);
                return CustomApiResult.fail("500", String.format(ResManager.loadKDString(
                        "配置BOM批量展开失败: %s", "BomExpandApiService_12",
                        "mpscmm-msplan-webapi"), StringUtils.isBlank(errMsg) ? ResManager.loadKDString(
                        "未知错误", "BomExpandApiService_21", "mpscmm-msplan-webapi") : errMsg));
            }

            String dataStr = returnJson.getString("data");
            if (StringUtils.isBlank(dataStr)) {
                return CustomApiResult.fail("500", ResManager.loadKDString(
                        "配置BOM批量展开服务返回data为空", "BomExpandApiService_13",
                        "mpscmm-msplan-webapi"));
            }

            // data中包含configIdKeyList（缓存key列表）和redisCachePath（缓存区域）
            JSONObject dataJson;
            try {
                // data is itself JSON text nested inside the reply. If it cannot be parsed, it is
                // logged in full and answered with 500.
                dataJson = JSONObject.parseObject(dataStr);
            } catch (Exception e) {
                log.error("解析配置BOM展开data失败，原始data：{}", dataStr, e);
                return CustomApiResult.fail("500", String.format(ResManager.loadKDString(
                        "解析配置BOM展开data失败: %s", "BomExpandApiService_9",
                        "mpscmm-msplan-webapi"), e.getMessage()));
            }

            JSONArray configIdKeyList = dataJson.getJSONArray("configIdKeyList");
            String redisCachePath = dataJson.getString("redisCachePath");
            // When the reply names no cache region, this default region is used to read the keys.
            if (StringUtils.isBlank(redisCachePath)) {
                redisCachePath = "mmc-pdm-configbomsearch";
            }

            // ========== 从Redis读取结果数据 ==========
            List<Map<String, Object>> configCodeResults = new ArrayList<>();

            // With no keys, the response is a success with an empty list and total 0, and no cache
            // clear is requested.
            if (configIdKeyList != null && !configIdKeyList.isEmpty()) {
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                        .getDistributeSessionlessCache(redisCachePath);

                for (int i = 0; i < configIdKeyList.size(); i++) {
                    String cacheKey = configIdKeyList.getString(i);
                    if (StringUtils.isBlank(cacheKey)) continue;

                    // configCodeId = cacheKey中第一个下划线前的部分
                    String configIdStr = cacheKey.contains("_")
                            ? cacheKey.substring(0, cacheKey.indexOf("_")) : cacheKey;

                    // Example: key 123_456_7 gives configCodeId "123", and a key without an
                    // underscore is used whole. The id is kept as a String and is not checked
                    // against the requested IDs.
                    Map<String, Object> configResult = new HashMap<>(4);
                    configResult.put("configCodeId", configIdStr);
                    configResult.put("cacheKey", cacheKey);

                    // 从Redis读取展开结果
                    String cacheData = (String) cache.get(cacheKey);
                    // An entry counts as successful only when its cached text is non-blank. Unlike
                    // expandBom, the text is parsed as a JSON object, falling back to the raw
                    // string, and keys are not removed one by one here.
                    if (StringUtils.isNotBlank(cacheData)) {
                        try {
                            configResult.put("data", JSONObject.parseObject(cacheData));
                        } catch (Exception e) {
                            configResult.put("data", cacheData);
                        }
                        configResult.put("success", true);
                    } else {
                        configResult.put("data", null);
                        configResult.put("success", false);
                        log.warn("expandConfigBomBatch Redis缓存数据为空，cacheKey：{}", cacheKey);
                    }
                    configCodeResults.add(configResult);
                }

                // 用完即刻清除Redis缓存，避免残留
                try {
                    // Clearing is left to the service, which is sent the same request text, uuid
                    // included. A failure is only logged, and the collected results are still
                    // returned as a success.
                    DispatchServiceHelper.invokeBizService(
                            "mmc", "pdm", "proConfigListQueryService",
                            "clearConfigBomExpandCache", new Object[]{paramObject.toString()});
                    log.info("expandConfigBomBatch 清除Redis缓存成功，uuid：{}", uuid);
                } catch (Exception e) {
                    log.warn("expandConfigBomBatch 清除Redis缓存失败，uuid：{}，原因：{}", uuid, e.getMessage());
                }
            }

            Map<String, Object> response = new HashMap<>(4);
            response.put("configCodeResults", configCodeResults);
            // total is the number of non-blank cache keys read, whether or not their data was
            // found.
            response.put("total", configCodeResults.size());

            return CustomApiResult.success(response);

        } catch (Exception e) {
            log.error("expandConfigBomBatch 发生异常", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString(
                    "配置BOM批量展开异常: %s", "BomExpandApiService_16",
                    "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 编码→ID解析
     * 对JSONArray中每个JSONObject，将 org/expandConfig/configcode/materialid/
     * wbs/auxproperty/replaceno/bomId/version 从编码字符串转换为ID（Long）。
     * 未找到对应ID的编码保留原值。
     */
    private void resolveNumberToId(JSONArray filterArray) {
        // 收集所有字段的number编码（去重）
        Set<String> orgNumbers = new HashSet<>();
        Set<String> expandConfigNumbers = new HashSet<>();
        Set<String> configcodeNumbers = new HashSet<>();
        Set<String> materialNumbers = new HashSet<>();
        Set<String> wbsNumbers = new HashSet<>();
        Set<String> auxpropNumbers = new HashSet<>();
        Set<String> replacenoNumbers = new HashSet<>();
        Set<String> bomIdNumbers = new HashSet<>();
        Set<String> versionNumbers = new HashSet<>();

        // The method works in two passes. The first gathers distinct trimmed codes per field
        // across all items, so that resolution needs one query per field instead of one per item.
        // Null items are skipped in both passes.
        for (int i = 0; i < filterArray.size(); i++) {
            JSONObject item = filterArray.getJSONObject(i);
            if (item == null) continue;
            collectNumber(item, "org", orgNumbers);
            collectNumber(item, "expandConfig", expandConfigNumbers);
            collectNumber(item, "configcode", configcodeNumbers);
            collectNumber(item, "materialid", materialNumbers);
            collectNumber(item, "wbs", wbsNumbers);
            collectNumber(item, "auxproperty", auxpropNumbers);
            collectNumber(item, "replaceno", replacenoNumbers);
            collectNumber(item, "bomId", bomIdNumbers);
            collectNumber(item, "version", versionNumbers);
        }

        // 批量查询所有编码→ID映射（每种字段一次查询）
        Map<String, Long> orgMap = orgNumbers.isEmpty() ? new HashMap<>(0) :
                queryIdsByNumbers("bos_org", orgNumbers);
        // An empty set gives an empty map without touching the database. Each non-empty set costs
        // one query against the entity paired with that field.
        Map<String, Long> expandConfigMap = expandConfigNumbers.isEmpty() ? new HashMap<>(0) :
                queryIdsByNumbers("mpdm_bomexpandconfig", expandConfigNumbers);
        Map<String, Long> configcodeMap = configcodeNumbers.isEmpty() ? new HashMap<>(0) :
                queryIdsByNumbers("bd_configuredcode", configcodeNumbers);
        Map<String, Long> materialMap = materialNumbers.isEmpty() ? new HashMap<>(0) :
                queryIdsByNumbers("bd_material", materialNumbers);
        Map<String, Long> wbsMap = wbsNumbers.isEmpty() ? new HashMap<>(0) :
                queryIdsByNumbers("bd_wbs", wbsNumbers);
        Map<String, Long> auxpropMap = auxpropNumbers.isEmpty() ? new HashMap<>(0) :
                queryIdsByNumbers("bd_auxproperty", auxpropNumbers);
        Map<String, Long> replacenoMap = replacenoNumbers.isEmpty() ? new HashMap<>(0) :
                queryIdsByNumbers("mpdm_replaceno", replacenoNumbers);
        Map<String, Long> bomIdMap = bomIdNumbers.isEmpty() ? new HashMap<>(0) :
                queryIdsByNumbers("pdm_mftbom", bomIdNumbers);
        Map<String, Long> versionMap = versionNumbers.isEmpty() ? new HashMap<>(0) :
                queryIdsByNumbers("bd_bomversion_new", versionNumbers);

        // 回写ID到每个JSONObject
        for (int i = 0; i < filterArray.size(); i++) {
            JSONObject item = filterArray.getJSONObject(i);
            if (item == null) continue;
            // Write-back changes the JSONObject stored in the array, which expandBom also holds as
            // item, so expandBom's checks see the resolved Longs afterward.
            resolveField(item, "org", orgMap);
            resolveField(item, "expandConfig", expandConfigMap);
            resolveField(item, "configcode", configcodeMap);
            resolveField(item, "materialid", materialMap);
            resolveField(item, "wbs", wbsMap);
            resolveField(item, "auxproperty", auxpropMap);
            resolveField(item, "replaceno", replacenoMap);
            resolveField(item, "bomId", bomIdMap);
            resolveField(item, "version", versionMap);
        }
    }

    /**
     * 收集number编码（忽略空值）
     */
    private void collectNumber(JSONObject item, String field, Set<String> numbers) {
        // Any value is converted with toString, so a non-string value is collected as its text
        // form. Text that is empty after trimming is skipped.
        Object val = item.get(field);
        if (val == null) return;
        String num = val.toString().trim();
        if (!num.isEmpty()) {
            numbers.add(num);
        }
    }

    /**
     * 解析单个字段：编码→ID，未找到则保留原值
     */
    private void resolveField(JSONObject item, String field, Map<String, Long> idMap) {
        Object val = item.get(field);
        if (val == null) return;

        String num = val.toString().trim();
        if (num.isEmpty()) return;

        // The lookup uses the trimmed text, but a miss leaves the original value unchanged.
        // Example: materialid "M-01" found with id 42 becomes the Long 42; if it is not found, it
        // stays the String "M-01".
        Long id = idMap.get(num);
        if (id != null) {
            item.put(field, id);
            log.debug("resolveNumberToId: {}={} -> {}", field, num, id);
        } else {
            // 数据库中不存在该编码 → 保留原值到后续校验
            log.warn(ResManager.loadKDString("resolveNumberToId: {}={} 未找到对应ID，请检查编码是否正确", "BomExpandApiService_18", "mpscmm-msplan-webapi"), field, num);
        }
    }

    /**
     * 根据编码批量查询基础数据ID
     * @param entityName 实体标识
     * @param numbers 编码集合
     * @return 编码→ID映射
     */
    private Map<String, Long> queryIdsByNumbers(String entityName, Set<String> numbers) {
        // Any exception during the load is logged and thrown on, so a failed query is not taken
        // for codes that do not exist. Only codes that matched a row become keys, so a missing key
        // always means unresolved. If several rows share one number, the last row loaded wins.
        Map<String, Long> result = new HashMap<>(numbers.size());
        try {
            // Matching uses an in filter on the number field over the whole set, and only the id
            // and number fields are loaded.
            QFilter filter = new QFilter("number", "in", numbers.toArray(new String[0]));
            DynamicObject[] objects = BusinessDataServiceHelper.load(
                    entityName, "id,number", new QFilter[]{filter});
            if (objects != null) {
                for (DynamicObject obj : objects) {
                    result.put(obj.getString("number"), obj.getLong("id"));
                }
            }
        } catch (Exception e) {
            log.warn(ResManager.loadKDString("queryIdsByNumbers [{}] 查询异常: {}", "BomExpandApiService_19", "mpscmm-msplan-webapi"), entityName, e.getMessage());
            throw e;
        }
        return result;
    }

    /**
     * 默认BOM展开设置ID（编码=PP01）
     * 结果缓存，避免每次请求都查询数据库
     */
    private volatile Long cachedPp01ExpandConfigId = null;

    /**
     * Double-checked locking on this instance: the volatile field lets later callers skip the lock
     * once an ID is cached. Only a found ID is cached. When no PP01 row exists or the query fails,
     * null is returned and the next call queries again. The field belongs to the instance, so each
     * service instance keeps its own copy.
     */
    private Long getDefaultExpandConfigId() {
        if (cachedPp01ExpandConfigId == null) {
            synchronized (this) {
                if (cachedPp01ExpandConfigId == null) {
                    try {
                        QFilter filter = new QFilter("number", "=", "PP01");
                        DynamicObject[] objects = BusinessDataServiceHelper.load(
                                "mpdm_bomexpandconfig", "id", new QFilter[]{filter});
                        if (objects != null && objects.length > 0) {
                            // If several rows carry PP01, the first row loaded is used.
                            cachedPp01ExpandConfigId = objects[0].getLong("id");
                            log.info("getDefaultExpandConfigId: PP01 expandConfig ID={}", cachedPp01ExpandConfigId);
                        } else {
                            log.warn("getDefaultExpandConfigId: 未找到编码为PP01的BOM展开设置，将使用0作为兜底");
                        }
                    } catch (Exception e) {
                        log.warn("getDefaultExpandConfigId: 查询PP01失败: {}", e.getMessage());
                    }
                }
            }
        }
        return cachedPp01ExpandConfigId;
    }

    /**
     * 校验参数并填充默认值
     * @return null表示通过，非null为错误消息
     */
    private String validateAndFillDefaults(JSONObject item, int index) {
        // materialid为必填字段
        if (item.get("materialid") == null) {
            // index is zero-based and is shown plus one. In expandBom these two checks cannot
            // fail, because materialid and org were already required before resolution.
            return String.format(ResManager.loadKDString("第%d个展开请求缺少必填字段: materialid（产品物料编码）", "BomExpandApiService_27", "mpscmm-msplan-webapi"), index + 1);
        }
        // org为必填字段
        if (item.get("org") == null) {
            return String.format(ResManager.loadKDString("第%d个展开请求缺少必填字段: org（BOM创建组织编码）", "BomExpandApiService_28", "mpscmm-msplan-webapi"), index + 1);
        }

        // showtype：空则给A（逐级展开），只允许A/B
        String showtype = item.getString("showtype");
        // showtype must be exactly A or B and is case-sensitive, so a lower-case a is rejected. An
        // absent or blank value becomes A.
        if (StringUtils.isBlank(showtype)) {
            item.put("showtype", "A");
        } else if (!"A".equals(showtype) && !"B".equals(showtype)) {
            return String.format(ResManager.loadKDString("第%d个展开请求showtype值无效（仅支持A=逐级展开/B=综合展开）", "BomExpandApiService_17", "mpscmm-msplan-webapi"), index + 1);
        }

        // num：空则给1（默认数量1）
        if (item.getBigDecimal("num") == null) {
            item.put("num", BigDecimal.ONE);
        }

        // searchDate：空则给当前时间毫秒戳
        if (item.get("searchDate") == null) {
            // searchDate defaults to the time of this call, in milliseconds.
            item.put("searchDate", System.currentTimeMillis());
        }

        // purexpand：空则给true
        if (item.getBoolean("purexpand") == null) {
            item.put("purexpand", true);
        }

        // model：空则给model_pdm
        if (StringUtils.isBlank(item.getString("model"))) {
            item.put("model", "model_pdm");
        }

        // expandConfig：空则查询PP01对应的bomExpandConfig ID作为默认值
        if (item.getLong("expandConfig") == null) {
            // In expandBom, getLong returns null here only when expandConfig is absent, because
            // any code that was present was already turned into a Long or rejected. The PP01 ID is
            // used when it is found, and 0L otherwise.
            Long pp01Id = getDefaultExpandConfigId();
            item.put("expandConfig", pp01Id != null ? pp01Id : 0L);
        }

        // 其余选填字段：空则填0
        if (item.getLong("version") == null) {
            // version, wbs, auxproperty and replaceno fall back to 0L. configcode and bomId get no
            // default and stay absent when they were not supplied.
            item.put("version", 0L);
        }
        if (item.getLong("wbs") == null) {
            item.put("wbs", 0L);
        }
        if (item.getLong("auxproperty") == null) {
            item.put("auxproperty", 0L);
        }
        if (item.getLong("replaceno") == null) {
            item.put("replaceno", 0L);
        }

        // A null return means every check passed and item now carries all defaults.
        return null;
    }
}
