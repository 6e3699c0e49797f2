/*
 * Returns the outcome of a batch plan-order modification request to OpenAPI callers. It holds a
 * status flag, an error code and message for request-level failures, the IDs of modified orders,
 * and one record per rejected item. Instances come from the static factories: fromServiceResult
 * reads the service layer's result map and hands it to success, while fail fills the error fields.
 * Because of the field defaults, a bare instance reads as a success with empty lists.
 */
package kd.mpscmm.msplan.mservice.openapi.planorder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 计划订单修改 OpenAPI 返回结果
 */
@ApiModel
public class PlanOrderModifyApiResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotNull
    @ApiParam(value = "状态：true - 成功, false - 失败", required = true)
    private boolean status = true;

    @ApiParam("错误代码")
    private String errorCode = "";

    @ApiParam("错误信息")
    private String message;

    @ApiParam("错误信息")
    private String error;

    @ApiParam("成功修改的计划订单ID列表")
    private List<Long> successPkIds = new ArrayList<>();

    @ApiParam("失败信息列表，每条包含 billno（计划订单编码）或 id（计划订单ID）和 reason（失败原因）")
    private List<Map<String, Object>> failed = new ArrayList<>();

    /**
     * 成功结果
     */
    public static PlanOrderModifyApiResult success(List<Long> successPkIds,
                                                    List<Map<String, Object>> failed) {
        PlanOrderModifyApiResult result = new PlanOrderModifyApiResult();
        result.setStatus(true);
        // Null inputs become new empty lists, so the controller can append its own failures
        // without checking for null.
        result.setSuccessPkIds(successPkIds != null ? successPkIds : new ArrayList<>());
        result.setFailed(failed != null ? failed : new ArrayList<>());
        return result;
    }

    /**
     * 失败结果
     */
    public static PlanOrderModifyApiResult fail(String errorCode, String errorMessage) {
        PlanOrderModifyApiResult result = new PlanOrderModifyApiResult();
        result.setStatus(false);
        result.setErrorCode(errorCode);
        result.setMessage(errorMessage);
        // The same text is stored in both message and error.
        result.setError(errorMessage);
        return result;
    }

    /**
     * 从 Service 返回结构转换
     */
    public static PlanOrderModifyApiResult fromServiceResult(Map<String, Object> resultData) {
        if (resultData == null) {
            // A null service map yields a default instance: status true, empty lists and a blank
            // error code.
            return new PlanOrderModifyApiResult();
        }
        @SuppressWarnings("unchecked")
        List<Long> successPkIds = (List<Long>) resultData.get("success");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> failed = (List<Map<String, Object>>) resultData.get("failed");
        return success(successPkIds, failed);
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<Long> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Long> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public List<Map<String, Object>> getFailed() {
        return failed;
    }

    public void setFailed(List<Map<String, Object>> failed) {
        this.failed = failed;
    }
}
