/*
 * Exposes a POST OpenAPI endpoint that takes a JSON array of plan-order rows keyed by material,
 * supply org and configured code numbers. It resolves those numbers to internal IDs and forwards
 * the rows that resolve to the plan-order generation business service. It first gathers distinct
 * trimmed numbers from every row and then runs one batch query per kind, so there are at most
 * three lookups however many rows arrive. A row that fails a check becomes a failure entry and
 * does not stop the batch. These entries are appended after the service's own failures.
 */
package kd.mpscmm.msplan.mservice.openapi.planorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 计划订单自动生成 OpenAPI 接口
 */
@ApiController(desc = "计划订单自动生成接口", value = "msplan")
public class PlanOrderAutoGenerateOpenApiService {

    /**
     * Request keys; KEY_MATERIAL and KEY_REASON also key each failure entry.
     */
    private static final String KEY_MATERIAL = "material";
    private static final String KEY_ORG = "proorpurorg";
    private static final String KEY_CONFIGUREDCODE = "configuredcode";
    private static final String KEY_AUXPROPERTY = "auxproperty";
    private static final String KEY_ORDERQTY = "orderqty";
    private static final String KEY_START_DATE = "startdate";
    private static final String KEY_AVAILABLE_DATE = "availabledate";
    private static final String KEY_REASON = "reason";

    @ApiPostMapping("autoGeneratePlanOrder")
    public CustomApiResult<PlanOrderAutoGenerateApiResult> autoGeneratePlanOrder(@ApiParam("计划订单生成参数（JSON数组）") List<Map<String, Object>> params) {

        // This is the only request-level check. It returns code msplan.200001 and places the
        // failure both in the envelope and in the data payload.
        if (params == null || params.isEmpty()) {
            String errorString = ResManager.loadKDString("请输入参数：计划订单生成参数。", "PlanOrderAutoGenerateOpenApiService_0", "mpscmm-msplan-webapi");
            return getFailResult("msplan.200001", errorString);
        }

        // 第一步：收集所有物料编码、组织编码、配置号编码
        Set<String> materialNumbers = new HashSet<>();
        Set<String> orgNumbers = new HashSet<>();
        Set<String> ccNumbers = new HashSet<>();
        // Null and blank values are skipped and duplicates collapse in the sets, so each distinct
        // number is queried once even when many rows repeat it.
        for (Map<String, Object> param : params) {
            addIfNotBlank(materialNumbers, param.get(KEY_MATERIAL));
            addIfNotBlank(orgNumbers, param.get(KEY_ORG));
            addIfNotBlank(ccNumbers, param.get(KEY_CONFIGUREDCODE));
        }

        // 第二步：根据编码批量查询内码
        Map<String, Long> materialNumToId = queryMaterialIdsByNumbers(materialNumbers);
        Map<String, Long> orgNumToId = queryOrgIdsByNumbers(orgNumbers);
        Map<String, Long> ccNumToId = queryConfiguredCodeIdsByNumbers(ccNumbers);

        // 第三步：转换编码为内码，校验必填项
        List<Map<String, Object>> convertedParams = new ArrayList<>(params.size());
        List<Map<String, Object>> failedList = new ArrayList<>();

        // Checks run in a fixed order: material present, material found, org present, org found,
        // then the configured code found if one is given. The first failing check records one
        // entry and skips the row. Example: {material:" M1 ", proorpurorg:""} trims to "M1" and,
        // if M1 matched a material, fails on the blank org with "M1" as the entry's material.
        for (Map<String, Object> param : params) {
            String materialNumber = toTrimmedString(param.get(KEY_MATERIAL));
            String orgNumber = toTrimmedString(param.get(KEY_ORG));

            // 物料编码必填
            if (materialNumber == null) {
                // A row without a material number produces a failure entry whose material is null.
                addFailed(failedList, null,
                        ResManager.loadKDString("物料编码不能为空", "PlanOrderAutoGenerateOpenApiService_4", "mpscmm-msplan-webapi"));
                continue;
            }
            Long materialId = materialNumToId.get(materialNumber);
            if (materialId == null) {
                addFailed(failedList, materialNumber,
                        String.format(ResManager.loadKDString("物料编码（%1$s）在系统中未找到或未启用", "PlanOrderAutoGenerateOpenApiService_5", "mpscmm-msplan-webapi"),
                                materialNumber));
                continue;
            }

            // 供应组织编码必填
            if (orgNumber == null) {
                addFailed(failedList, materialNumber,
                        ResManager.loadKDString("供应组织编码不能为空", "PlanOrderAutoGenerateOpenApiService_6", "mpscmm-msplan-webapi"));
                continue;
            }
            Long orgId = orgNumToId.get(orgNumber);
            if (orgId == null) {
                addFailed(failedList, materialNumber,
                        String.format(ResManager.loadKDString("供应组织编码（%1$s）在系统中未找到", "PlanOrderAutoGenerateOpenApiService_7", "mpscmm-msplan-webapi"),
                                orgNumber));
                continue;
            }

            // 配置号编码可选
            String ccNumber = toTrimmedString(param.get(KEY_CONFIGUREDCODE));
            Long ccId = null;
            // A blank or missing configured code is allowed; only a non-blank code that is not
            // found rejects the row.
            if (ccNumber != null) {
                ccId = ccNumToId.get(ccNumber);
                if (ccId == null) {
                    addFailed(failedList, materialNumber,
                            String.format(ResManager.loadKDString("配置号编码（%1$s）在系统中未找到", "PlanOrderAutoGenerateOpenApiService_8", "mpscmm-msplan-webapi"),
                                    ccNumber));
                    continue;
                }
            }

            // 构建转换后的参数 Map
            Map<String, Object> converted = new HashMap<>(8);
            converted.put(KEY_MATERIAL, materialId);
            converted.put(KEY_ORG, orgId);
            converted.put(KEY_ORDERQTY, param.get(KEY_ORDERQTY));
            if (ccId != null) {
                converted.put(KEY_CONFIGUREDCODE, ccId);
            }
            if (param.get(KEY_AUXPROPERTY) != null) {
                converted.put(KEY_AUXPROPERTY, param.get(KEY_AUXPROPERTY));
            }
            if (param.get(KEY_START_DATE) != null) {
                converted.put(KEY_START_DATE, param.get(KEY_START_DATE));
            }
            if (param.get(KEY_AVAILABLE_DATE) != null) {
                converted.put(KEY_AVAILABLE_DATE, param.get(KEY_AVAILABLE_DATE));
            }
            convertedParams.add(converted);
        }

        // 如果所有参数都在编码转换阶段失败，直接返回
        if (convertedParams.isEmpty()) {
            return CustomApiResult.success(PlanOrderAutoGenerateApiResult.success(new ArrayList<>(), failedList));
        }

        // 第四步：调用 Service 层校验和生成
        @SuppressWarnings("unchecked")
        Map<String, Object> resultData = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "mpscmm", "msplan",
                "IPlanOrderAutoGenerateService", "autoGeneratePlanOrder",
                new Object[]{convertedParams});

        if (resultData != null) {
            PlanOrderAutoGenerateApiResult apiResult = PlanOrderAutoGenerateApiResult.fromServiceResult(resultData);
            // 将编码转换阶段的失败项合并到结果中
            if (!failedList.isEmpty()) {
                // fromServiceResult guarantees a non-null failed list, so conversion failures are
                // appended after the entries the service reported.
                apiResult.getFailed().addAll(failedList);
            }
            return CustomApiResult.success(apiResult);
        } else {
            // A null service result discards the conversion failures and reports code
            // msplan.200004.
            return this.getFailResult("msplan.200004", ResManager.loadKDString("计划订单生成失败，未返回结果", "PlanOrderAutoGenerateOpenApiService_3", "mpscmm-msplan-webapi"));
        }
    }

    /**
     * 根据物料编码批量查询物料ID映射
     */
    private Map<String, Long> queryMaterialIdsByNumbers(Set<String> numbers) {
        Map<String, Long> result = new HashMap<>(numbers.size());
        if (numbers.isEmpty()) {
            return result;
        }

        QFilter numberFilter = new QFilter("number", "in", numbers.toArray(new String[0]));
        // Only materials whose status equals "C" and whose enable equals "1" match, so an existing
        // material outside these values is reported as not found.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");

        DynamicObject[] materials = BusinessDataServiceHelper.load(
                "bd_material",
                "id,number",
                new QFilter[]{numberFilter, statusFilter, enableFilter});

        for (DynamicObject m : materials) {
            // If two loaded records share a number, the later one overwrites the earlier in the
            // map.
            result.put(m.getString("number"), m.getLong("id"));
        }
        return result;
    }

    /**
     * 根据组织编码批量查询组织ID映射
     */
    private Map<String, Long> queryOrgIdsByNumbers(Set<String> numbers) {
        Map<String, Long> result = new HashMap<>(numbers.size());
        if (numbers.isEmpty()) {
            return result;
        }

        // Organizations are matched on number alone, with no status filter.
        QFilter numberFilter = new QFilter("number", "in", numbers.toArray(new String[0]));
        DynamicObject[] orgs = BusinessDataServiceHelper.load(
                "bos_org",
                "id,number",
                new QFilter[]{numberFilter});

        for (DynamicObject o : orgs) {
            result.put(o.getString("number"), o.getLong("id"));
        }
        return result;
    }

    /**
     * 根据配置号编码批量查询配置号ID映射
     */
    private Map<String, Long> queryConfiguredCodeIdsByNumbers(Set<String> numbers) {
        Map<String, Long> result = new HashMap<>(numbers.size());
        if (numbers.isEmpty()) {
            return result;
        }

        // Configured codes are matched on number alone, with no status filter.
        QFilter numberFilter = new QFilter("number", "in", numbers.toArray(new String[0]));
        DynamicObject[] ccs = BusinessDataServiceHelper.load(
                "bd_configuredcode",
                "id,number",
                new QFilter[]{numberFilter});

        for (DynamicObject c : ccs) {
            result.put(c.getString("number"), c.getLong("id"));
        }
        return result;
    }

    /**
     * Returns null for null or whitespace-only values, so blank and missing inputs are handled the
     * same way. Non-string values go through toString, so a numeric 1001 becomes "1001".
     */
    private String toTrimmedString(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : s;
    }

    private void addIfNotBlank(Set<String> set, Object value) {
        String s = toTrimmedString(value);
        if (s != null) {
            set.add(s);
        }
    }

    private void addFailed(List<Map<String, Object>> failedList, String materialNumber, String reason) {
        // Each failure is a new map keyed "material" and "reason", added in input-row order.
        Map<String, Object> item = new HashMap<>(4);
        item.put(KEY_MATERIAL, materialNumber);
        item.put(KEY_REASON, reason);
        failedList.add(item);
    }

    private CustomApiResult<PlanOrderAutoGenerateApiResult> getFailResult(String errorCode, String errorMessage) {
        // Marks the envelope as failed and also sets its data to a failed result with the same
        // code and message.
        CustomApiResult<PlanOrderAutoGenerateApiResult> result = CustomApiResult.fail(errorCode, errorMessage);
        result.setData(PlanOrderAutoGenerateApiResult.fail(errorCode, errorMessage));
        return result;
    }
}
