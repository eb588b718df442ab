/*
 * Batch insert, update, delete and save-or-update for one entity type, driven by the index fields
 * that getIndexes supplies. getEntityKey turns an entity's index values into a string key, used to
 * drop duplicates and to pair inputs with stored rows. The getEntityWrapper overloads turn the
 * same values into query conditions. saveOrUpdateBatch loads the existing rows with one IN query,
 * splits the input into new and existing entities, skips existing entities that equal their row
 * and passes the rest to insertBatch or updateBatch. Those run through Base.executeBatch and sort
 * entities into success or fail by update count.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.exceptions.ExceptionUtil;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.enums.SqlMethod;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Constants;
import com.ly.mybatis.mapperservice.model.BatchResult;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableFieldInfo;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ibatis.binding.MapperMethod;

public interface Batch<Mapper extends BaseMapper<Entity>,Entity> extends
        Insert<Mapper, Entity>,
        Update<Mapper, Entity> {

    /**
     * Index fields supplied by the implementing type; a failed Result here makes key and wrapper
     * building fail.
     */
    Result<List<TableFieldInfo>> getIndexes();
    /**
     * Returns the input split into inserted, updated and failed lists. Existing entities that
     * already equal their stored row count as updated without any statement running.
     */
    default ImportBatchResult<Entity> saveOrUpdateBatch(Collection<Entity> entities, int batchSize) {
        ImportBatchResult<Entity> result = new ImportBatchResult<>();
        // With a bad batch size nothing is written, and all entities are reported as failed.
        if (batchSize <= 0) {
            result
                    .getFail()
                    .addAll(entities);
            return result;
        }
        if (entities == null) {
            return result;
        }
        // A null result means some index column has no value in any entity, so no stored row can
        // match and the whole input is sent to insertBatch.
        Result<AbstractWrapper<Entity, String,?>> wrapperResult = getEntityWrapper(null, entities);
        List<Entity> dbEntities;
        if (wrapperResult == null) {
            dbEntities = new ArrayList<>();
        } else if (!wrapperResult.isSuccess()) {
            result
                    .getFail()
                    .addAll(entities);
            return result;
        } else if (wrapperResult.isEmpty()) {
            dbEntities = new ArrayList<>();
        } else {
            // One query covers all the inputs, rather than one query per entity.
            dbEntities = getBaseMapper().selectList(wrapperResult.getResult());
        }
        // Stored rows are keyed the same way as the input so that composite indexes match exactly.
        // For example, the IN query for inputs (1, x) and (2, y) on columns (a, b) can also return
        // a row (1, y), whose key matches no input. Rows without a usable key are skipped, and a
        // repeated key keeps the first row.
        Map<Serializable, Entity> dbMap = dbEntities
                .parallelStream()
                .filter(entity -> {
                    Result<Serializable> keyResult = getEntityKey(entity);
                    return keyResult.isSuccess() && !keyResult.isEmpty();
                })
                .collect(Collectors.toMap(
                        entity -> getEntityKey(entity).getResult(),
                        Function.identity(),
                        (a, b) -> a
                ));
        // groupingBy makes no entry for a side that gets no entities, so either list below can be
        // null.
        Map<Boolean, List<Entity>> map = entities
                .parallelStream()
                .collect(Collectors.groupingBy(entity -> dbMap.containsKey(getEntityKey(entity).getResult())));
        List<Entity> saveEntities = map.get(false);
        List<Entity> updateEntities = map.get(true);
        if (saveEntities != null) {
            // insertBatch drops entities with duplicate keys, so those entities land in no list of
            // the result.
            BatchResult<Entity> saveResult = this.insertBatch(saveEntities, batchSize);
            result
                    .getInsert()
                    .addAll(saveResult.success());
            result
                    .getFail()
                    .addAll(saveResult.fail());
        }
        if (updateEntities != null) {
            TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
            Map<Boolean, List<Entity>> updateMap = updateEntities
                    .stream()
                    .collect(Collectors.groupingBy(entity -> {
                        Entity dbEntity = dbMap.get(getEntityKey(entity).getResult());
                        if (dbEntity != null) {
                            if (tableInfo.getPrimaryFieldInfo() != null) {
                                tableInfo
                                        .getPrimaryFieldInfo()
                                        .setValue(dbEntity, tableInfo.getPrimaryFieldInfo().getValue(entity));
                            }
                            if (tableInfo.getLogicDeleteFieldInfo() != null) {
                                tableInfo
                                        .getLogicDeleteFieldInfo()
                                        .setValue(dbEntity, tableInfo.getLogicDeleteFieldInfo().getValue(entity));
                            }
                        }
                        Map<String, Object> dbEntityMap = dbEntity == null ? null : BeanUtil.beanToMap(dbEntity);
                        Map<String, Object> entityMap = BeanUtil.beanToMap(entity);
                        // True means every bean property of the stored row equals the input's, so
                        // no update is needed.
                        return Objects.equals(dbEntityMap,entityMap);
                    }));
            List<Entity> needUpdate = updateMap.get(false);
            if (needUpdate != null) {
                BatchResult<Entity> updateResult = this.updateBatch(needUpdate, batchSize);
                result
                        .getUpdate()
                        .addAll(updateResult.success());
                result
                        .getFail()
                        .addAll(updateResult.fail());
            }
            // Unchanged entities join the update list even though no statement ran for them.
            result
                    .getUpdate()
                    .addAll(updateMap.getOrDefault(true, new ArrayList<>()));
        }
        return result;
    }

    /**
     * Builds column IN (distinct non-null values) for each index column, ANDed in the wrapper. For
     * example, columns code and type with inputs (c1, t1) and (c2, t1) give code IN (c1, c2) AND
     * type IN (t1). An empty index list adds no condition.
     */
    default Result<AbstractWrapper<Entity, String,?>> getEntityWrapper(AbstractWrapper<Entity, String,?> wrapper, Collection<Entity> entities) {
        Result<AbstractWrapper<Entity, String,?>> result = new Result<>();
        if (entities == null) {
            result.setSuccess(false);
            result.setMessage("entities不能为空");
            return result;
        }
        Result<List<TableFieldInfo>> indexResult = getIndexes();
        if (!indexResult.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(indexResult.getMessage());
            return result;
        }
        if (wrapper == null) {
            wrapper = new QueryWrapper<>();
        }
        for (TableFieldInfo tableFieldInfo : indexResult.getResult()) {
            List<Object> values = entities
                    .stream()
                    .map(tableFieldInfo::getValue)
                    .filter(Objects::nonNull)
                    .distinct()
                    .collect(Collectors.toList());
            // Returns null instead of a failed Result; saveOrUpdateBatch reads this as meaning
            // that no stored row can match.
            if (values == null || values.isEmpty()) {
                return null;
            }
            wrapper.in(tableFieldInfo.getColumn(),values);
        }
        result.setSuccess(true);
        result.setResult(wrapper);
        return result;
    }

    default Result<Serializable> getEntityKey(Entity entity) {
        Result<Serializable> result = new Result<>();
        if (entity == null) {
            result.setSuccess(false);
            result.setMessage("entity不能为空");
            return result;
        }
        Result<List<TableFieldInfo>> indexResult = getIndexes();
        if (!indexResult.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(indexResult.getMessage());
            return result;
        }
        // A key field without a value gives an empty key, so the entity counts as new.
        if (indexResult.getResult().stream().anyMatch(tableFieldInfo -> tableFieldInfo.getValue(entity) == null)) {
            return result;
        }
         // Joins column:value pairs with commas in index order, for example id:5,tenant_id:a for
         // columns id and tenant_id.
         Serializable key = indexResult
                .getResult()
                .stream()
                .map(tableFieldInfo -> String.format("%s:%s", tableFieldInfo.getColumn(), tableFieldInfo.getValue(entity)))
                .collect(Collectors.joining(","));
        result.setResult(key);
        result.setSuccess(true);
        return result;
    }


    /**
     * <p>批量插入</p>
     *
     * @param entities 实体对象集合
     * @param batchSize 插入批次数量
     */
    default BatchResult<Entity> insertBatch(Collection<Entity> entities, int batchSize) {
        // A null input or a non-positive batch size only sets a message; nothing is written.
        BatchResult<Entity> result = new BatchResult<>();
        if (entities == null) {
            result.setMessage("entities 不能为空");
            return result;
        }
        if (batchSize <= 0) {
            result.setMessage("batchSize <= 0");
            return result;
        }
        if (entities.isEmpty()) {
            return result;
        }
        // Keeps the first entity for each key. Later duplicates, and entities whose key lookup
        // fails, are dropped outright and appear in neither success nor fail. The sequential
        // stream runs filter and then peek for each element, so the set grows as entities pass.
        Set<Serializable> set = new HashSet<>();
        List<Entity> es = entities.stream().filter(entity -> {
            Result<Serializable> entityKey = getEntityKey(entity);
            return entityKey.isSuccess() && (entityKey.isEmpty() || !set.contains(entityKey.getResult()));
        }).peek(entity -> {
            Result<Serializable> entityKey = getEntityKey(entity);
            if (!entityKey.isEmpty()) {
                set.add(entityKey.getResult());
            }
        }).collect(Collectors.toList());
        // The single-row insert statement, queued once for each kept entity.
        String sqlStatement = getSqlStatement(SqlMethod.INSERT_ONE);
        List<org.apache.ibatis.executor.BatchResult>  batchResults = executeBatch(es, batchSize, (sqlSession, entity) -> sqlSession.insert(sqlStatement, entity));
        // Parameter objects and update counts line up by position within each flushed batch; a
        // count of at least one marks success.
        for (org.apache.ibatis.executor.BatchResult batchResult : batchResults) {
            for (int i = 0; i < batchResult.getParameterObjects().size(); i++) {
                Entity entity =  (Entity) batchResult.getParameterObjects().get(i);
                if (retBool(batchResult.getUpdateCounts()[i])) {
                    result.success().add(entity);
                } else {
                    result.fail().add(entity);
                }
            }
        }
        return result;
    }

    /**
     * <p>
     * 批量更新
     * </p>
     *
     * @param entities   实体对象集合
     * @param batchSize 更新批次数量
     */
    default BatchResult<Entity> updateBatch(Collection<Entity> entities, int batchSize) {
        BatchResult<Entity> result = new BatchResult<>();
        if (entities == null) {
            result.setMessage("entity为null");
            return result;
        }
        if (batchSize <= 0) {
            result.setMessage("batchSize <= 0");
            return result;
        }
        if (entities.isEmpty()) {
            return result;
        }
        // Uses the same duplicate filtering as insertBatch.
        Set<Serializable> set = new HashSet<>();
        List<Entity> es = entities.stream().filter(entity -> {
            Result<Serializable> entityKey = getEntityKey(entity);
            return entityKey.isSuccess() && (entityKey.isEmpty() || !set.contains(entityKey.getResult()));
        }).peek(entity -> {
            Result<Serializable> entityKey = getEntityKey(entity);
            if (!entityKey.isEmpty()) {
                set.add(entityKey.getResult());
            }
        }).collect(Collectors.toList());
        try {

            String sqlStatement = getSqlStatement(SqlMethod.UPDATE);
            List<org.apache.ibatis.executor.BatchResult> batchResults = this.executeBatch(es, batchSize, (sqlSession, entity) -> {
                // Each row is matched by equality on the index columns. The entity and the wrapper
                // go under the parameter names that the mapper's update statement reads.
                Result<AbstractWrapper<Entity, String,?>> wrapperResult = getEntityWrapper(new UpdateWrapper<>(), entity);
                if (wrapperResult.isSuccess()) {
                    MapperMethod.ParamMap<Object> param = new MapperMethod.ParamMap<>();
                    param.put(Constants.ENTITY, entity);
                    param.put(Constants.WRAPPER, wrapperResult.getResult());
                    sqlSession.update(sqlStatement, param);
                } else {
                    // These entities fail without being queued, so they never appear in the
                    // flushed results.
                    result.fail().add(entity);
                }
            });
            for (org.apache.ibatis.executor.BatchResult batchResult : batchResults) {
                for (int i = 0; i < batchResult.getParameterObjects().size(); i++) {
                    // The parameter object is the ParamMap built above, so the entity is read back
                    // from its ENTITY entry.
                    Entity entity = (Entity) ((MapperMethod.ParamMap) batchResult.getParameterObjects().get(i)).get(Constants.ENTITY);
                    if (retBool(batchResult.getUpdateCounts()[i])) {
                        result.success().add(entity);
                    } else {
                        result.fail().add(entity);
                    }
                }
            }
        } catch (Exception e) {
            // Results collected before the exception stay in success and fail. The batch is rolled
            // back, so every other entity fails.
            es.stream().filter(entity -> !result.success().contains(entity) && !result.fail().contains(entity)).forEach(result.fail()::add);
            result.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        return result;
    }

    default BatchResult<Entity> deleteBatch(Collection<Entity> entities, int batchSize) {
        BatchResult<Entity> result = new BatchResult<>();
        if (entities == null) {
            result.setMessage("entities 不能为空");
            return result;
        }
        if (batchSize <= 0) {
            result.setMessage("batchSize <= 0");
            return result;
        }
        if (entities.isEmpty()) {
            return result;
        }
        // No duplicate filtering happens here, and an exception from the batch reaches the caller.
        String sqlStatement = getSqlStatement(SqlMethod.DELETE);
        List<org.apache.ibatis.executor.BatchResult> batchResults = executeBatch(entities, batchSize, (sqlSession, entity) -> {
            Result<AbstractWrapper<Entity, String,?>> wrapperResult = getEntityWrapper(new UpdateWrapper<>(), entity);
            if (wrapperResult.isSuccess()) {
                MapperMethod.ParamMap<Object> param = new MapperMethod.ParamMap<>();
                // Stored in the parameters so the result loop can recover which entity each count
                // belongs to.
                param.put(Constants.ENTITY, entity);
                param.put(Constants.WRAPPER, wrapperResult.getResult());
                sqlSession.delete(sqlStatement, param);
            } else {
                result.fail().add(entity);
            }
        });
        for (org.apache.ibatis.executor.BatchResult batchResult : batchResults) {
            for (int i = 0; i < batchResult.getParameterObjects().size(); i++) {
                Entity entity = (Entity) ((MapperMethod.ParamMap) batchResult.getParameterObjects().get(i)).get(Constants.ENTITY);
                if (retBool(batchResult.getUpdateCounts()[i])) {
                    result.success().add(entity);
                } else {
                    result.fail().add(entity);
                }
            }
        }
        return result;
    }

    /**
     * Adds one equality per index column using this entity's value, ANDed in the wrapper: indexes
     * code and type give code = ? AND type = ?.
     */
    default Result<AbstractWrapper<Entity, String,?>> getEntityWrapper(AbstractWrapper<Entity, String,?> wrapper, Entity entity) {
        Result<AbstractWrapper<Entity, String,?>> result = new Result<>();
        if (entity == null) {
            result.setSuccess(false);
            result.setMessage("entity不能为空");
            return result;
        }
        Result<List<TableFieldInfo>> indexResult = getIndexes();
        if (!indexResult.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(indexResult.getMessage());
            return result;
        }
        if (wrapper == null) {
            wrapper = new QueryWrapper<>();
        }
        for (TableFieldInfo tableFieldInfo : indexResult.getResult()) {
            wrapper.eq(tableFieldInfo.getColumn(),tableFieldInfo.getValue(entity));
        }
        result.setSuccess(true);
        result.setResult(wrapper);
        return result;
    }
}
