/*
 * Generic outcome of an operation. success and fail create instances, ofMessage and ofStatus
 * adjust them and return the same object for chaining, and toMap or the static packageResult turn
 * the four values into a map keyed success, status, message and data.
 */
package kd.swc.hsas.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 处理结果：是否成功、状态码、提示信息及数据
 */
public class BaseResult<T> {

    private boolean success;

    private int status;

    private String message;

    private T data;

    /**
     * Status is not set here, so it stays 0 until ofStatus is called.
     */
    private BaseResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, null, data);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, message, null);
    }

    /**
     * 组装服务返回结果
     */
    public static Map<String, Object> packageResult(boolean success, int status, String message, Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("status", status);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    public BaseResult<T> ofMessage(String message) {
        this.message = message;
        return this;
    }

    public BaseResult<T> ofStatus(int status) {
        this.status = status;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /**
     * 转为服务返回结果
     *
     * @param keepNull 是否保留值为空的项
     */
    public Map<String, Object> toMap(boolean keepNull) {
        Map<String, Object> result = packageResult(success, status, message, data);
        if (!keepNull) {
            // Only message and data can be removed, since success and status are primitives and
            // are boxed on put; for example, success(x) with no message loses the message key.
            result.values().removeIf(value -> value == null);
        }
        return result;
    }
}
