package com.ly.mybatis.mapperservice.model;

/**
 * Outcome of one repository call: a success flag, a message and the result. A new Result reads as
 * successful until a caller sets it otherwise. The setters return this Result so that calls chain.
 */
public class Result<T> {
    private boolean success = true;
    private String message;
    private T result;

    public boolean isSuccess() {
        return success;
    }

    public Result<T> setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public Result<T> setMessage(String message) {
        this.message = message;
        return this;
    }

    public T getResult() {
        return result;
    }

    public Result<T> setResult(T result) {
        this.result = result;
        return this;
    }

    /**
     * True when there is no result, whatever the success flag says.
     */
    public boolean isEmpty() {
        return result == null;
    }
}
