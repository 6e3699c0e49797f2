/*
 * Exposes a POST OpenAPI endpoint that changes plan orders identified by bill number. It gathers
 * the distinct trimmed bill numbers, resolves them to IDs in one batch query, and forwards the
 * rows that resolve to the plan-order quantity modification service. A row with a blank or unknown
 * bill number becomes a failure entry and does not stop the batch. These entries are appended
 * after the service's own failures. Only an empty request or a null service response produces a
 * failed envelope.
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
 * 计划订单修改 OpenAPI 接口
 */
@ApiController(desc = "计划订单修改接口", value = "msplan")
public class PlanOrderModifyOpenApiService {

    private static final String KEY_BILLNO = "billno";
    private static final String KEY_ID = "id";
    private static final String KEY_ORDERQTY = "orderqty";
    private static final String KEY_REASON = "reason";

    @ApiPostMapping("modifyPlanOrder")
    public CustomApiResult<PlanOrderModifyApiResult> modifyPlanOrder(@ApiParam("计划订单修改参数（JSON数组）") List<Map<String, Object>> params) {

        // This is the only request-level check. It returns code msplan.300001, with the failure in
        // both the envelope and the data payload.
        if (params == null || params.isEmpty()) {
            String errorString = ResManager.loadKDString("请输入参数：计划订单修改参数。", "PlanOrderModifyOpenApi_0", "mpscmm-msplan-webapi");
            return getFailResult("msplan.300001", errorString);
        }

        // 第一步：收集所有计划订单编码
        Set<String> billnos = new HashSet<>();
        for (Map<String, Object> param : params) {
            // Duplicate bill numbers collapse here for the query, but every row is still processed
            // below, so a repeated bill number sends repeated entries to the service.
            addIfNotBlank(billnos, param.get(KEY_BILLNO));
        }

        // 第二步：根据编码批量查询内码
        Map<String, Long> billnoToIdMap = queryPlanOrderIdsByBillnos(billnos);

        // 第三步：转换编码为内码，校验必填项
        List<Map<String, Object>> convertedParams = new ArrayList<>(params.size());
        List<Map<String, Object>> failedList = new ArrayList<>();

        // Example: rows {billno:"PO1", orderqty:5} and {billno:" "} produce one converted entry
        // {id: PO1's ID, orderqty:5} if PO1 exists, and one failure with billno null for the blank
        // row.
        for (Map<String, Object> param : params) {
            String billno = toTrimmedString(param.get(KEY_BILLNO));

            // 计划订单编码必填
            if (billno == null) {
                addFailed(failedList, null,
                        ResManager.loadKDString("计划订单编码不能为空", "PlanOrderModifyOpenApi_1", "mpscmm-msplan-webapi"));
                continue;
            }

            Long planOrderId = billnoToIdMap.get(billno);
            if (planOrderId == null) {
                addFailed(failedList, billno,
                        String.format(ResManager.loadKDString("计划订单编码（%1$s）在系统中未找到", "PlanOrderModifyOpenApi_2", "mpscmm-msplan-webapi"),
                                billno));
                continue;
            }

            // 构建转换后的参数 Map
            Map<String, Object> converted = new HashMap<>(param.size() + 2);
            converted.put(KEY_ID, planOrderId);
            if (param.get(KEY_ORDERQTY) != null) {
                converted.put(KEY_ORDERQTY, param.get(KEY_ORDERQTY));
            }
            convertedParams.add(converted);
        }

        // 如果所有参数都在编码转换阶段失败，直接返回
        if (convertedParams.isEmpty()) {
            return CustomApiResult.success(PlanOrderModifyApiResult.success(new ArrayList<>(), failedList));
        }

        // 第四步：调用 Service 层校验和修改
        @SuppressWarnings("unchecked")
        Map<String, Object> resultData = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "mpscmm", "msplan",
                "IPlanOrderModifyQtyService", "modifyPlanOrderQty",
                new Object[]{convertedParams});

        if (resultData != null) {
            PlanOrderModifyApiResult apiResult = PlanOrderModifyApiResult.fromServiceResult(resultData);
            // 将编码转换阶段的失败项合并到结果中
            if (!failedList.isEmpty()) {
                // fromServiceResult guarantees a non-null failed list, so conversion failures are
                // appended after the service's entries.
                apiResult.getFailed().addAll(failedList);
            }
            return CustomApiResult.success(apiResult);
        } else {
            // A null service result discards the conversion failures and reports code
            // msplan.300004.
            return this.getFailResult("msplan.300004", ResManager.loadKDString("计划订单修改失败，未返回结果", "PlanOrderModifyOpenApi_3", "mpscmm-msplan-webapi"));
        }
    }

    /**
     * 根据计划订单编码批量查询计划订单ID映射
     */
    private Map<String, Long> queryPlanOrderIdsByBillnos(Set<String> billnos) {
        Map<String, Long> result = new HashMap<>(billnos.size());
        if (billnos.isEmpty()) {
            return result;
        }

        // Plan orders are matched on billno alone, with no status filter.
        QFilter billnoFilter = new QFilter("billno", "in", billnos.toArray(new String[0]));

        DynamicObject[] planOrders = BusinessDataServiceHelper.load(
                "mrp_planorder",
                "id,billno",
                new QFilter[]{billnoFilter});

        for (DynamicObject po : planOrders) {
            // If two loaded records share a billno, the later one overwrites the earlier in the
            // map.
            result.put(po.getString("billno"), po.getLong("id"));
        }
        return result;
    }

    /**
     * Returns null for null or whitespace-only values, so a missing bill number and a blank one
     * fail the same way.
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

    private void addFailed(List<Map<String, Object>> failedList, String billno, String reason) {
        Map<String, Object> item = new HashMap<>(4);
        // Each failure is a new map keyed "billno" and "reason"; billno is null when the row gave
        // none.
        item.put(KEY_BILLNO, billno);
        item.put(KEY_REASON, reason);
        failedList.add(item);
    }

    private CustomApiResult<PlanOrderModifyApiResult> getFailResult(String errorCode, String errorMessage) {
        // Marks the envelope as failed and also sets its data to a failed result with the same
        // code and message.
        CustomApiResult<PlanOrderModifyApiResult> result = CustomApiResult.fail(errorCode, errorMessage);
        result.setData(PlanOrderModifyApiResult.fail(errorCode, errorMessage));
        return result;
    }
}
