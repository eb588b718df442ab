package com.ly.mybatis.mapperservice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a save-or-update batch: the entities inserted, those updated and those that failed.
 */
public class ImportBatchResult<E> {
    private final List<E> insert = new ArrayList<>();
    private final List<E> update = new ArrayList<>();
    private final List<E> fail = new ArrayList<>();

    public List<E> getInsert() {
        return insert;
    }

    public List<E> getUpdate() {
        return update;
    }

    public List<E> getFail() {
        return fail;
    }
}
