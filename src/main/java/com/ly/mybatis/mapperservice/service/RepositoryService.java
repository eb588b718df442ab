/*
 * Dispatches create, read, update, delete and batch calls to a per-entity repository object,
 * chosen by entity class from one of five maps. When the bean is initialised, init first registers
 * every Batch, Delete, Select, Insert and Update bean under the entity class it reports. It then
 * builds a RepositoryTemplate from each BaseMapper bean and adds it only for classes not yet
 * present, so custom repositories take precedence. Public methods fetch their repository through
 * the *Optional helpers, which throw UnsupportedOperationException for an unregistered class.
 * Overloads without a Class argument take the class from the runtime class of the entity passed
 * in.
 */
package com.ly.mybatis.mapperservice.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.ly.mybatis.mapperservice.model.BatchResult;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.service.builder.RepositoryTemplate;
import com.ly.mybatis.mapperservice.service.builder.RepositoryTemplateBuilder;
import com.ly.mybatis.mapperservice.service.core.Base;
import com.ly.mybatis.mapperservice.service.core.Batch;
import com.ly.mybatis.mapperservice.service.core.Delete;
import com.ly.mybatis.mapperservice.service.core.Insert;
import com.ly.mybatis.mapperservice.service.core.Select;
import com.ly.mybatis.mapperservice.service.core.Update;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * <ul>
 * <li>简化调用方式</li>
 * <li>自动注入预生成的数据仓库</li>
 * <li>可在本类追加数据仓库的方法（丰富默认方法）</li>
 * </ul>
 */
@Service
public class RepositoryService {

    /**
     * The five maps are keyed by entity class and filled only in init; the shown code never writes
     * to them afterwards. Values are stored with wildcard types and narrowed to the caller's
     * Entity type by the *Optional helpers.
     */
    private final Map<Class<?>, Batch<? extends BaseMapper<?>, ?>> batchMap = new HashMap<>();
    private final Map<Class<?>, Delete<? extends BaseMapper<?>, ?>> deleteMap = new HashMap<>();
    private final Map<Class<?>, Select<? extends BaseMapper<?>, ?, ?, ?>> selectMap = new HashMap<>();
    private final Map<Class<?>, Insert<? extends BaseMapper<?>, ?>> insertMap = new HashMap<>();
    private final Map<Class<?>, Update<? extends BaseMapper<?>, ?>> updateMap = new HashMap<>();

    /**
     * Used only by init, which reads every bean of the five repository types plus all BaseMapper
     * beans from it.
     */
    @Resource
    private ApplicationContext applicationContext;

    /**
     * Any class without a batch repository throws in check before map runs. The empty
     * ImportBatchResult is returned only if the Optional is empty, and it is built on every call
     * because orElse evaluates its argument eagerly.
     */
    public <Entity> ImportBatchResult<Entity> saveOrUpdateBatch(Class<Entity> entityClass, Collection<Entity> entities, int batchSize) {

        return batchOptional(entityClass).map(batch -> batch.saveOrUpdateBatch(entities, batchSize))
                .orElse(new ImportBatchResult<>());
    }

    /**
     * The class comes from the first element's runtime class. For example, a list whose first
     * element is a User looks up User.class. An empty collection throws RuntimeException before
     * any database work.
     */
    public <Entity> ImportBatchResult<Entity> saveOrUpdateBatch(Collection<Entity> entities, int batchSize) {

        return saveOrUpdateBatch(getEntityClass(entities), entities, batchSize);
    }

    /**
     * Same lookup-and-delegate pattern as saveOrUpdateBatch, with an empty BatchResult as the
     * fallback value.
     */
    public <Entity> BatchResult<Entity> insertBatch(Class<Entity> entityClass, Collection<Entity> entities, int batchSize) {

        return batchOptional(entityClass).map(batch -> batch.insertBatch(entities, batchSize))
                .orElse(new BatchResult<>());
    }

    public <Entity> BatchResult<Entity> insertBatch(Collection<Entity> entities, int batchSize) {

        return insertBatch(getEntityClass(entities), entities, batchSize);
    }

    public <Entity> BatchResult<Entity> updateBatch(Class<Entity> entityClass, Collection<Entity> entities, int batchSize) {

        return batchOptional(entityClass).map(batch -> batch.updateBatch(entities, batchSize))
                .orElse(new BatchResult<>());
    }

    public <Entity> BatchResult<Entity> updateBatch(Collection<Entity> entities, int batchSize) {

        return updateBatch(getEntityClass(entities), entities, batchSize);
    }

    public <Entity> BatchResult<Entity> deleteBatch(Class<Entity> entityClass, Collection<Entity> entities, int batchSize) {

        return batchOptional(entityClass).map(batch -> batch.deleteBatch(entities, batchSize))
                .orElse(new BatchResult<>());
    }

    public <Entity> BatchResult<Entity> deleteBatch(Collection<Entity> entities, int batchSize) {

        return deleteBatch(getEntityClass(entities), entities, batchSize);
    }

    /**
     * Returns false only through the empty-Optional fallback; an unknown class still throws
     * UnsupportedOperationException.
     */
    public <Entity> boolean delete(Class<Entity> entityClass, Wrapper<Entity> wrapper) {

        return deleteOptional(entityClass).map(delete -> delete.delete(wrapper))
                .orElse(false);
    }

    public <Entity> boolean delete(Class<Entity> entityClass, Collection<? extends Serializable> ids) {

        return deleteOptional(entityClass).map(delete -> delete.delete(ids))
                .orElse(false);
    }

    /**
     * The failure Result carries success=false and "unknown error". It is built lazily by
     * orElseGet and applies only when the Optional is empty, never for an unregistered class,
     * which throws in check.
     */
    public <Entity> Result<Entity> insert(Class<Entity> entityClass, Entity entity) {

        return insertOptional(entityClass).map(insert -> insert.insert(entity))
                .orElseGet(() -> {
                    Result<Entity> result = new Result<>();
                    result.setSuccess(false).setMessage("unknown error");
                    return result;
                });
    }

    /**
     * The key is the entity's runtime class, so a subclass or proxy instance is looked up under
     * its own class, not the declared type. A null entity fails on getClass with a
     * NullPointerException.
     */
    public <Entity> Result<Entity> insert(Entity entity) {

        return insert(getEntityClass(entity), entity);
    }

    public <Entity> Result<Entity> update(Class<Entity> entityClass, Entity entity, Wrapper<Entity> wrapper) {

        return updateOptional(entityClass).map(update -> update.update(entity, wrapper))
                .orElseGet(() -> {
                    Result<Entity> result = new Result<>();
                    result.setSuccess(false).setMessage("unknown error");
                    return result;
                });
    }

    public <Entity> Result<Entity> update(Entity entity, Wrapper<Entity> wrapper) {

        return update(getEntityClass(entity), entity, wrapper);
    }

    /**
     * The id and entity are passed through unchanged to Update.update(id, entity); only the class
     * lookup happens here.
     */
    public <Entity> Result<Entity> update(Class<Entity> entityClass, Serializable id, Entity entity) {

        return updateOptional(entityClass).map(update -> update.update(id, entity))
                .orElseGet(() -> {
                    Result<Entity> result = new Result<>();
                    result.setSuccess(false).setMessage("unknown error");
                    return result;
                });
    }

    public <Entity> Result<Entity> update(Serializable id, Entity entity) {

        return update(getEntityClass(entity), id, entity);
    }

    public <Entity> Result<Entity> update(Class<Entity> entityClass, Entity entity) {

        return updateOptional(entityClass).map(update -> update.update(entity))
                .orElseGet(() -> {
                    Result<Entity> result = new Result<>();
                    result.setSuccess(false).setMessage("unknown error");
                    return result;
                });
    }

    public <Entity> Result<Entity> update(Entity entity) {

        return update(getEntityClass(entity), entity);
    }

    /**
     * Explicit type arguments are needed because selectOptional's Vo and ConditionForm cannot be
     * inferred from the Class argument alone; they fix the Result<Vo> type of the mapped value.
     */
    public <Entity, Vo, ConditionForm> Result<Vo> detail(Class<Entity> entityClass, Serializable id) {

        return this.<Entity, Vo, ConditionForm>selectOptional(entityClass).map(select -> select.detail(id))
                .orElseGet(() -> {
                    Result<Vo> result = new Result<>();
                    result.setSuccess(false).setMessage("unknown error");
                    return result;
                });
    }

    /**
     * The ConditionForm type is unchecked against the registered Select. A form of the wrong type
     * reaches select.detail as is, and only the Select implementation decides how it is handled.
     */
    public <Entity, Vo, ConditionForm> Result<Vo> detail(Class<Entity> entityClass, ConditionForm form) {

        return this.<Entity, Vo, ConditionForm>selectOptional(entityClass).map(select -> select.detail(form))
                .orElseGet(() -> {
                    Result<Vo> result = new Result<>();
                    result.setSuccess(false).setMessage("unknown error");
                    return result;
                });
    }

    public <Entity, Vo, ConditionForm> Result<Vo> detail(Class<Entity> entityClass, Wrapper<Entity> wrapper) {

        return this.<Entity, Vo, ConditionForm>selectOptional(entityClass).map(select -> select.detail(wrapper))
                .orElseGet(() -> {
                    Result<Vo> result = new Result<>();
                    result.setSuccess(false).setMessage("unknown error");
                    return result;
                });
    }

    public <Entity, Vo, ConditionForm> Result<List<Vo>> list(Class<Entity> entityClass, Wrapper<Entity> wrapper) {

        return this.<Entity, Vo, ConditionForm>selectOptional(entityClass).map(select -> select.list(wrapper))
                .orElseGet(() -> {
                    Result<List<Vo>> result = new Result<>();
                    result.setSuccess(false).setMessage("unknown error");
                    return result;
                });
    }

    public <Entity, Vo, ConditionForm> Result<List<Vo>> list(Class<Entity> entityClass, Collection<? extends Serializable> ids) {

        return this.<Entity, Vo, ConditionForm>selectOptional(entityClass).map(select -> select.list(ids))
                .orElseGet(() -> {
                    Result<List<Vo>> result = new Result<>();
                    result.setSuccess(false).setMessage("unknown error");
                    return result;
                });
    }

    public <Entity, Vo, ConditionForm> Result<List<Vo>> list(Class<Entity> entityClass, ConditionForm form) {

        return this.<Entity, Vo, ConditionForm>selectOptional(entityClass).map(select -> select.list(form))
                .orElseGet(() -> {
                    Result<List<Vo>> result = new Result<>();
                    result.setSuccess(false).setMessage("unknown error");
                    return result;
                });
    }

    /**
     * No explicit type arguments are needed because the result is a plain long. The fallback 0L is
     * only reached through an empty Optional.
     */
    public <Entity, Vo, ConditionForm> long count(Class<Entity> entityClass, Wrapper<Entity> wrapper) {

        return selectOptional(entityClass).map(select -> select.count(wrapper))
                .orElse(0L);
    }

    /**
     * The caller's IPage instance is handed straight to Select.page together with the form. The
     * overload at the next method does the same with a Wrapper.
     */
    public <Entity, Vo, ConditionForm> Result<IPage<Vo>> page(Class<Entity> entityClass, IPage<Vo> page, ConditionForm form) {

        return this.<Entity, Vo, ConditionForm>selectOptional(entityClass).map(select -> select.page(page, form))
                .orElseGet(() -> {
                    Result<IPage<Vo>> result = new Result<>();
                    result.setSuccess(false).setMessage("unknown error");
                    return result;
                });
    }

    public <Entity, Vo, ConditionForm> Result<IPage<Vo>> page(Class<Entity> entityClass, IPage<Vo> page, Wrapper<Entity> wrapper) {

        return this.<Entity, Vo, ConditionForm>selectOptional(entityClass).map(select -> select.page(page, wrapper))
                .orElseGet(() -> {
                    Result<IPage<Vo>> result = new Result<>();
                    result.setSuccess(false).setMessage("unknown error");
                    return result;
                });
    }

    /**
     * The cast is unchecked. Mixed element types are not detected, because only the first element
     * decides which repository handles the whole collection.
     */
    private <Entity> Class<Entity> getEntityClass(Collection<Entity> entities) {

        return entities.stream().findFirst().map(e -> (Class<Entity>) e.getClass())
                .orElseThrow(RuntimeException::new);
    }

    private <Entity> Class<Entity> getEntityClass(Entity entity) {

        return (Class<Entity>) entity.getClass();
    }

    /**
     * check runs first, so Optional.of is only reached for a key that is present. The map step
     * narrows the stored wildcard type to the caller's Entity, and the other four helpers follow
     * the same order.
     */
    private <Entity> Optional<Batch<? extends BaseMapper<Entity>, Entity>> batchOptional(Class<Entity> entityClass) {

        check(batchMap, entityClass);

        return Optional.of(batchMap.get(entityClass))
                .map(batch -> (Batch<? extends BaseMapper<Entity>, Entity>) batch);
    }

    /**
     * Shared guard for all five lookups. The exception message includes the class name so the
     * unsupported entity can be identified.
     */
    private void check(Map<Class<?>, ?> map, Class<?> entityClass) {

        if (!map.containsKey(entityClass)) {
            throw new UnsupportedOperationException("不支持entityClass:" + entityClass.getName());
        }
    }

    private <Entity> Optional<Delete<? extends BaseMapper<Entity>, Entity>> deleteOptional(Class<Entity> entityClass) {

        check(deleteMap, entityClass);

        return Optional.of(deleteMap.get(entityClass))
                .map(delete -> (Delete<? extends BaseMapper<Entity>, Entity>) delete);
    }

    private <Entity> Optional<Insert<? extends BaseMapper<Entity>, Entity>> insertOptional(Class<Entity> entityClass) {

        check(insertMap, entityClass);

        return Optional.of(insertMap.get(entityClass))
                .map(insert -> (Insert<? extends BaseMapper<Entity>, Entity>) insert);
    }

    private <Entity> Optional<Update<? extends BaseMapper<Entity>, Entity>> updateOptional(Class<Entity> entityClass) {

        check(updateMap, entityClass);

        return Optional.of(updateMap.get(entityClass))
                .map(update -> (Update<? extends BaseMapper<Entity>, Entity>) update);
    }

    private <Entity, Vo, ConditionForm> Optional<Select<? extends BaseMapper<Entity>, Entity, Vo, ConditionForm>> selectOptional(Class<Entity> entityClass) {

        check(selectMap, entityClass);

        return Optional.of(selectMap.get(entityClass))
                .map(select -> (Select<? extends BaseMapper<Entity>, Entity, Vo, ConditionForm>) select);
    }

    /**
     * Runs once after applicationContext is injected. Custom beans are registered before
     * templates, and every insert uses putIfAbsent. For example, if a custom Select reports
     * User.class and a User mapper exists, selectMap keeps the custom Select while the other four
     * maps receive the generated template.
     */
    @PostConstruct
    private void init() {

        inject(batchMap, applicationContext.getBeansOfType(Batch.class));

        inject(deleteMap, applicationContext.getBeansOfType(Delete.class));

        inject(selectMap, applicationContext.getBeansOfType(Select.class));

        inject(insertMap, applicationContext.getBeansOfType(Insert.class));

        inject(updateMap, applicationContext.getBeansOfType(Update.class));

        // Raw BaseMapper is used because getBeansOfType returns the beans without generic type
        // information.
        Map<String, BaseMapper> mapperMap = applicationContext.getBeansOfType(BaseMapper.class);
        for (Map.Entry<String, BaseMapper> entry : mapperMap.entrySet()) {
            String beanName = entry.getKey();
            BaseMapper mapper = entry.getValue();

            // A mapper whose template cannot be built is skipped with a warning. Calls for its
            // entity class then fail later in check with UnsupportedOperationException.
            try {
                // parse must run before getTemplate and getEntityClass, since both read what parse
                // produced from the mapper.
                RepositoryTemplateBuilder builder = new RepositoryTemplateBuilder(mapper);
                builder.parse();
                RepositoryTemplate template = builder.getTemplate();

                // One template object is stored in all five maps, so it serves every role for that
                // entity. This compiles only because RepositoryTemplate is assignable to Batch,
                // Delete, Select, Insert and Update.
                batchMap.putIfAbsent(builder.getEntityClass(), template);
                deleteMap.putIfAbsent(builder.getEntityClass(), template);
                selectMap.putIfAbsent(builder.getEntityClass(), template);
                insertMap.putIfAbsent(builder.getEntityClass(), template);
                updateMap.putIfAbsent(builder.getEntityClass(), template);
            } catch (Exception e) {
                LogFactory.getLog(getClass()).warn("无法构建数据仓库, mapper:" + beanName, e);
            }
        }
    }

    /**
     * 初始化（注入）已手动定制的仓库
     */
    private <V1, V2> void inject(Map<Class<?>, V1> map, Map<String, V2> beans) {

        // Each bean is cast to Base to read its entity class, and a bean reporting a null class is
        // skipped. When two beans report the same class, putIfAbsent keeps whichever one the bean
        // map yields first. The cast to V1 is unchecked, so the map's value type rests on the bean
        // type passed in by init.
        Optional.ofNullable(beans).ifPresent(t -> t.forEach((name, bean) -> Optional.ofNullable(((Base) bean).getEntityClass())
                .ifPresent(clazz -> map.putIfAbsent(clazz, (V1) bean))));
    }
}
