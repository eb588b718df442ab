package com.ly.mybatis.mapperservice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a batch insert, update or delete: the entities that succeeded, those that failed, and
 * a message when the batch stopped early.
 */
public class BatchResult<E> {
    private final List<E> success = new ArrayList<>();
    private final List<E> fail = new ArrayList<>();
    private String message;

    public List<E> success() {
        return success;
    }

    public List<E> fail() {
        return fail;
    }

    public String getMessage() {
        return message;
    }

    public BatchResult<E> setMessage(String message) {
        this.message = message;
        return this;
    }
}
