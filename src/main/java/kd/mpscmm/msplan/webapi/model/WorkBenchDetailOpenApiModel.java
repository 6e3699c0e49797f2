/*
 * Generic response envelope for an open API call, built through two factories. success stores the
 * payload. fail stores an error code and copies the message into both message and error. The
 * status and success flags are always set to the same value by both factories.
 */
package kd.mpscmm.msplan.webapi.model;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class WorkBenchDetailOpenApiModel<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotNull
    @ApiParam(value = "状态：true - 成功, false - 失败", required = true)
    private boolean status = true;

    @ApiParam(value = "是否成功：true - 成功, false - 失败", required = true)
    private boolean success = true;

    @ApiParam("错误代码")
    private String errorCode = "";

    @ApiParam("错误信息")
    private String message;

    @ApiParam("错误信息")
    private String error;

    @ApiParam("响应数据")
    private T data;

    /**
     * errorCode stays at its default empty string, and message and error stay null.
     */
    public static <T> WorkBenchDetailOpenApiModel<T> success(T data) {
        WorkBenchDetailOpenApiModel<T> result = new WorkBenchDetailOpenApiModel<>();
        result.setStatus(true);
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    /**
     * data stays null on failure. The same text is exposed through both getMessage and getError.
     */
    public static <T> WorkBenchDetailOpenApiModel<T> fail(String errorCode, String errorMessage) {
        WorkBenchDetailOpenApiModel<T> result = new WorkBenchDetailOpenApiModel<>();
        result.setStatus(false);
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setMessage(errorMessage);
        result.setError(errorMessage);
        return result;
    }

    public boolean isStatus() {
        return status;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public T getData() {
        return data;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setData(T data) {
        this.data = data;
    }
}
