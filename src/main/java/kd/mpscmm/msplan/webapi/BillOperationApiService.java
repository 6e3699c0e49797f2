/*
 * Exposes five POST endpoints under "msplan" that each run one standard bill operation (submit,
 * audit, unsubmit, unaudit, delete) on bills of an entity the caller names. Each endpoint passes a
 * fixed operation key and a localized display name to executeOperation. That method validates the
 * input, splits the comma-separated numbers, loads each bill by its number field and runs the
 * operation once on the whole batch. It then wraps the outcome in a CustomApiResult with code 400
 * for blank input, 404 when no bill matches and 500 when the operation fails or throws. No state
 * is shared between calls apart from the logger.
 */
package kd.mpscmm.msplan.webapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 通用单据操作API - 支持任意实体编码的单据操作
 * 通过 entityNumber 参数动态处理不同实体的单据
 */
@ApiController(value = "msplan", desc = "通用单据操作接口")
public class BillOperationApiService implements Serializable {

    /**
     * Written to only on failure paths, so successful calls leave no log entry.
     */
    private final Log log = LogFactory.getLog(BillOperationApiService.class);

    /**
     * 通用提交接口
     * @param entityNumber 实体编码
     * @param numbers 单据编码，多个用逗号分隔
     * @return 操作结果
     */
    @ApiPostMapping("submitBill")
    public CustomApiResult<Map<String, Object>> submit(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("numbers") String numbers) {
        // The first argument is the platform operation key that decides what runs; the localized
        // second argument only labels messages and the "operation" field of the response.
        return executeOperation("submit",
                ResManager.loadKDString("提交", "BillOperationApiService_0", "mpscmm-msplan-webapi"),
                entityNumber,
                numbers);
    }

    /**
     * 通用审核接口
     * @param entityNumber 实体编码
     * @param numbers 单据编码，多个用逗号分隔
     * @return 操作结果
     */
    @ApiPostMapping("auditBill")
    public CustomApiResult<Map<String, Object>> audit(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("numbers") String numbers) {

        return executeOperation("audit",
                ResManager.loadKDString("审核", "BillOperationApiService_1", "mpscmm-msplan-webapi"),
                entityNumber,
                numbers);
    }

    /**
     * 通用撤销接口
     * @param entityNumber 实体编码
     * @param numbers 单据编码，多个用逗号分隔
     * @return 操作结果
     */
    @ApiPostMapping("unsubmitBill")
    public CustomApiResult<Map<String, Object>> unsubmit(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("numbers") String numbers) {
        // The key "unsubmit" withdraws a submitted bill, the counterpart of the submit endpoint
        // above.
        return executeOperation("unsubmit",
                ResManager.loadKDString("撤销", "BillOperationApiService_2", "mpscmm-msplan-webapi"),
                entityNumber,
                numbers);
    }

    /**
     * 通用反审核接口
     * @param entityNumber 实体编码
     * @param numbers 单据编码，多个用逗号分隔
     * @return 操作结果
     */
    @ApiPostMapping("unauditBill")
    public CustomApiResult<Map<String, Object>> unaudit(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("numbers") String numbers) {
        return executeOperation("unaudit",
                ResManager.loadKDString("反审核", "BillOperationApiService_3", "mpscmm-msplan-webapi"),
                entityNumber,
                numbers);
    }

    /**
     * 通用删除接口
     * @param entityNumber 实体编码
     * @param numbers 单据编码，多个用逗号分隔
     * @return 操作结果
     */
    @ApiPostMapping("deleteBill")
    public CustomApiResult<Map<String, Object>> deleteBill(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("numbers") String numbers) {
        // The endpoint path is deleteBill, but the operation key handed to the platform is
        // "delete".
        return executeOperation("delete",
                ResManager.loadKDString("删除", "BillOperationApiService_4", "mpscmm-msplan-webapi"),
                entityNumber,
                numbers);
    }

    /**
     * 执行单据操作的核心方法
     * @param operationKey 操作标识
     * @param operationName 操作名称（用于返回消息）
     * @param entityNumber 实体编码
     * @param numbers 单据编码，多个用逗号分隔
     * @return 操作结果
     */
    private CustomApiResult<Map<String, Object>> executeOperation(String operationKey, String operationName,
                                                                  String entityNumber, String numbers) {
        // Any exception from loading or from the operation is caught at the end and returned as a
        // 500 result, so these endpoints do not throw to the caller.
        try {
            // 参数校验
            if (StringUtils.isBlank(entityNumber)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("实体编码(entityNumber)不能为空", "BillOperationApiService_5", "mpscmm-msplan-webapi"));
            }

            if (StringUtils.isBlank(numbers)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("单据编码(numbers)不能为空", "BillOperationApiService_6", "mpscmm-msplan-webapi"));
            }

            List<String> numberList = new ArrayList<>();
            // Pieces are trimmed and empty ones dropped, e.g. " A01, ,A02," yields [A01, A02];
            // duplicates are kept, so "A01,A01" loads and appends the same bill twice.
            for (String num : numbers.split(",")) {
                String trimmed = num.trim();
                if (!trimmed.isEmpty()) {
                    numberList.add(trimmed);
                }
            }
            // Reached when the input held only commas and spaces, such as ", ,", which passes the
            // blank check above.
            if (numberList.isEmpty()) {
                return CustomApiResult.fail("400", ResManager.loadKDString("单据编码(numbers)不能为空", "BillOperationApiService_6", "mpscmm-msplan-webapi"));
            }

            List<DynamicObject> dataEntityList = new ArrayList<>(numberList.size());
            // One query per number; numbers with no match are skipped silently, so the operation
            // runs on whichever bills were found.
            for (String num : numberList) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                        entityNumber,
                        new QFilter[]{new QFilter("number", "=", num)}
                );
                if (obj != null) {
                    dataEntityList.add(obj);
                }
            }
            DynamicObject[] dataEntities = dataEntityList.toArray(new DynamicObject[0]);

            // Returns 404 only when none of the numbers matched; the message echoes the raw
            // numbers string exactly as received.
            if (dataEntities == null || dataEntities.length == 0) {
                return CustomApiResult.fail("404", String.format(ResManager.loadKDString("未找到编码对应的单据: %s", "BillOperationApiService_7", "mpscmm-msplan-webapi"), numbers));
            }

            // All found bills go through a single call, so success or failure is reported for the
            // batch as a whole rather than per bill.
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                    operationKey,
                    entityNumber,
                    dataEntities
            );

            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("entityNumber", entityNumber);
            resultMap.put("operation", operationName);
            resultMap.put("success", operationResult.isSuccess());
            resultMap.put("count", dataEntities.length);
            // Numbers are read back from the loaded bills, so the list holds only bills that were
            // found, in input order, and "count" matches its length.
            List<String> processedNumbers = new ArrayList<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                processedNumbers.add(dataEntity.getString("number"));
            }
            resultMap.put("numbers", processedNumbers);

            if (operationResult.isSuccess()) {
                resultMap.put("message", String.format(ResManager.loadKDString("%1$s成功，共处理%2$s条", "BillOperationApiService_8", "mpscmm-msplan-webapi"), operationName, dataEntities.length));
                return CustomApiResult.success(resultMap);
            } else {
                String errorMsg = operationResult.getMessage();
                String detailErrorMsg = ResourceCheckUtils.getErrorMsg(operationResult);

                // Appends the detail text to the summary with " | " when the two differ, or uses
                // the detail alone when the summary is blank, e.g. summary "X" and detail "Y" give
                // "X | Y".
                if (StringUtils.isNotBlank(detailErrorMsg) && !detailErrorMsg.equals(errorMsg)) {
                    errorMsg = StringUtils.isBlank(errorMsg) ? detailErrorMsg : errorMsg + " | " + detailErrorMsg;
                }

                // Logs the full combined text before simplification, so the log keeps detail the
                // caller does not receive.
                log.error("{} failed: {}", operationName, errorMsg);

                // 简化错误消息
                String simplifiedMsg = ResourceCheckUtils.cleanErrorMessage(errorMsg);
                resultMap.put("message", String.format(ResManager.loadKDString("%1$s失败: %2$s", "BillOperationApiService_10", "mpscmm-msplan-webapi"), operationName, simplifiedMsg));
                // The caller gets code 500 and the simplified text inside the same "%1$s失败"
                // template used for exceptions below.
                return CustomApiResult.fail("500", String.format(ResManager.loadKDString("%1$s失败: %2$s", "BillOperationApiService_10", "mpscmm-msplan-webapi"), operationName, simplifiedMsg));
            }
        } catch (Exception e) {
            // Logs the entity number and stack trace; if the exception has no message,
            // String.format renders it as "null" in the response text.
            log.error(operationName + " [" + entityNumber + "] error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("%1$s失败: %2$s", "BillOperationApiService_10", "mpscmm-msplan-webapi"), operationName, e.getMessage()));
        }
    }

}
