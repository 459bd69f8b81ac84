/*
 * Batch outcome that collects items into success and fail lists, with a message and a status code
 * that the three predicates classify.
 */
package kd.swc.hsas.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量处理结果：成功项、失败项、提示信息和失败原因码
 * 失败原因码为个税应用返回的状态：0表示原因未知（如网络超时），小于200可重新推送，200等同成功
 */
public class BatchResult<T> {

    private static final int STATUS_UNKNOWN = 0;

    private static final int STATUS_EQUAL_SUCCESS = 200;

    private boolean success;

    private String message;

    private int status;

    private List<T> successResult;

    private List<T> failResult = new ArrayList<>(10);

    /**
     * The given list is used as is and receives every addSuccessItem call, so it must be mutable
     * and non-null; the fail list starts empty.
     */
    public BatchResult(boolean success, List<T> successResult) {
        this.success = success;
        this.successResult = successResult;
    }

    public void addSuccessItem(T item) {
        successResult.add(item);
    }

    /**
     * 添加失败项，有失败原因时作为提示信息
     */
    public void addFailItem(T item, String reason) {
        // A later non-null reason replaces an earlier one, so message holds the last reason given;
        // a null reason leaves it unchanged.
        failResult.add(item);
        if (reason != null) {
            message = reason;
        }
    }

    public List<T> getSuccessResult() {
        return successResult;
    }

    public List<T> getFailResult() {
        return failResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 失败原因码等同成功
     */
    public boolean isEqualSuccess() {
        return status == STATUS_EQUAL_SUCCESS;
    }

    /**
     * 失败原因未知（如网络超时）
     */
    public boolean isFailForUnKnown() {
        return status == STATUS_UNKNOWN;
    }

    /**
     * 可以稍后重新推送
     */
    public boolean isContinue() {
        // Any status below 200 counts, including 0 and negative values, so an unknown failure is
        // also continuable. For example, 200 satisfies only isEqualSuccess, and 300 satisfies none
        // of the three.
        return status < STATUS_EQUAL_SUCCESS;
    }
}
