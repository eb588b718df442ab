/*
 * Reads entities through the base mapper, copies them by property name into Vo objects, and
 * returns them in a Result as one record, a list or a page. Reads driven by a condition form copy
 * the form into an entity, whose non-null properties become equality conditions in a QueryWrapper.
 * wrapperByForm then adds IN conditions for the form's collection fields. Detail, form-list and
 * form-page reads finish with autoInject, which calls "inject…" methods on this object and on the
 * beans from getInject. Those methods receive the Vo collection; which of them run depends on the
 * form's properties unless all is true.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.util.ReflectUtil;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface Select<Mapper extends BaseMapper<Entity>, Entity, Vo, ConditionForm> extends Base<Mapper, Entity> {
    @SuppressWarnings("unused")
    Class<ConditionForm> getConditionFormClass();
    Class<Vo> getVoClass();

    /**
     * Any exception from the mapper or the copy becomes a failure with the root-cause message.
     */
    default Result<Vo> detail(Serializable id) {
        Result<Vo> r = new Result<>();
        try {
            Entity entity = this.getBaseMapper().selectById(id);
            Vo vo = BeanUtil.copyProperties(entity, getVoClass());
            r.setResult(vo);
            r.setSuccess(true);
        } catch (Exception e) {
            r.setSuccess(false);
            r.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        // No form exists here, so all is true and every inject method runs.
        if (!r.isEmpty())
            autoInject(Collections.singletonList(r.getResult()), null, true);
        return r;
    }

    /**
     * The form is flattened into a property-name map used to pick methods; this object is scanned
     * first, then each injected bean in array order.
     */
    default void autoInject(Collection<Vo> vos, ConditionForm conditionForm, boolean all) {
        Map<String, Object> formMap = conditionForm == null ? new HashMap<>() : BeanUtil.beanToMap(conditionForm);
        autoInjectHelper(this, vos, formMap, all);
        Object[] inject = getInject();
        if (inject != null) for (Object bean : inject) {
            autoInjectHelper(bean, vos, formMap, all);
        }
    }

    /**
     * Only methods named "inject…" whose first parameter is a Collection qualify. One runs when
     * all is true, or when the form map holds a key equal to the method name whose value reads as
     * "true". For example, a form property injectUser set to true enables injectUser(Collection).
     * Exceptions are swallowed per method, so one failing method does not stop the rest.
     */
    default void autoInjectHelper(Object bean, Collection<Vo> vos, Map<String, Object> formMap, boolean all) {
        Method[] methods = ReflectUtil.getMethods(bean.getClass(), method ->
                method.getName().startsWith("inject")
                        && method.getParameterCount() >= 1
                        && Collection.class.isAssignableFrom(method.getParameterTypes()[0])
        );
        for (Method method : methods) {
            try {
                if (all || Optional.ofNullable(formMap)
                        .map(map -> map.get(method.getName()))
                        .map(Object::toString)
                        .map(Boolean::parseBoolean)
                        .orElse(false)) {
                    // Only the first argument is filled; any further parameters receive null. A
                    // primitive extra parameter therefore makes invoke throw, and that method is
                    // silently skipped.
                    Object[] objects = new Object[method.getParameterCount()];
                    objects[0] = vos;
                    method.invoke(bean, objects);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Extra beans to scan for inject methods; null means only this object is scanned.
     */
    Object[] getInject();

    /**
     * A null wrapperResult means a form collection was empty, and this returns a failure with a
     * message. detail(Wrapper) already ran every inject method, so the form-selected methods below
     * run a second time on the same Vo.
     */
    default Result<Vo> detail(ConditionForm conditionForm) {
        Result<Vo> r = new Result<>();
        Entity entity = BeanUtil.copyProperties(conditionForm, getEntityClass());
        Result<Wrapper<Entity>> wrapperResult = wrapperByForm(new QueryWrapper<>(entity), conditionForm);
        if (wrapperResult == null || wrapperResult.isEmpty()) {
            r.setSuccess(false);
            r.setMessage("无法获取wrapper");
        } else {
            if (wrapperResult.isSuccess())
                r = this.detail(wrapperResult.getResult());
            else {
                r.setSuccess(false);
                r.setMessage(wrapperResult.getMessage());
            }
            if (!r.isEmpty())
                autoInject(Collections.singletonList(r.getResult()), conditionForm, false);
        }
        return r;
    }

    /**
     * Runs the wrapper through list and expects at most one match. No match gives a failure with a
     * null result.
     */
    default Result<Vo> detail(Wrapper<Entity> wrapper) {
        Result<List<Vo>> list = list(wrapper);
        Result<Vo> r = new Result<>();
        if (list.isSuccess()) {
            if (list.getResult().isEmpty()) {
                r.setSuccess(false);
                r.setResult(null);
            } else {
                r.setResult(list.getResult().get(0));
                // With several matches the first one is still returned, but marked as failed with
                // a message.
                if (list.getResult().size() > 1) {
                    r.setSuccess(false);
                    r.setMessage("不止一条记录");
                }
            }
        } else {
            r.setSuccess(false);
            r.setMessage(list.getMessage());
        }
        if (!r.isEmpty())
            autoInject(Collections.singletonList(r.getResult()), null, true);
        return r;
    }

    /**
     * Loads by primary keys; no inject methods run on this path.
     */
    default Result<List<Vo>> list(Collection<? extends Serializable> ids) {
        Result<List<Vo>> r = new Result<>();
        try {
            List<Entity> list = this.getBaseMapper().selectBatchIds(ids);
            List<Vo> vos = BeanUtil.copyToList(list, getVoClass());
            r.setResult(vos);
            r.setSuccess(true);
        } catch (Exception e) {
            r.setSuccess(false);
            r.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        return r;
    }

    /**
     * Unlike detail, a null wrapperResult (an empty form collection that can match nothing) yields
     * a successful empty list without querying.
     */
    default Result<List<Vo>> list(ConditionForm conditionForm) {
        Result<List<Vo>> r = new Result<>();
        Entity entity = BeanUtil.copyProperties(conditionForm, getEntityClass());
        Result<Wrapper<Entity>> wrapperResult = wrapperByForm(new QueryWrapper<>(entity), conditionForm);
        if (wrapperResult == null || wrapperResult.isEmpty()) {
            r.setSuccess(true);
            r.setResult(new LinkedList<>());
        } else {
            if (wrapperResult.isSuccess())
                r = this.list(wrapperResult.getResult());
            if (!r.isEmpty())
                autoInject(r.getResult(), conditionForm, false);
        }
        return r;
    }

    /**
     * Walks the form's fields. Only non-null Collection fields whose name, or its singular, is a
     * key of the entity's table field map add an IN condition on the mapped column. For example,
     * ids = [1, 2] with "id" mapped gives "IN (1, 2)" on that column. Other fields are ignored
     * here, since the entity copy already holds them as equality conditions.
     */
    default Result<Wrapper<Entity>> wrapperByForm(AbstractWrapper<Entity, String, ? extends Wrapper<Entity>> wrapper, ConditionForm conditionForm) {
        if (wrapper == null) wrapper = new QueryWrapper<>();
        Field[] fields = ReflectUtil.getFields(conditionForm.getClass());
        // Keys are matched against form field names; values are passed to in as the column.
        Map<String, String> tableMap = MyBatisTableUtil.getTableFieldMap(getEntityClass());
        for (Field field : fields) {
            try {
                // Needed to read private form fields by reflection.
                field.setAccessible(true);
                Object value = field.get(conditionForm);
                if (value == null) continue;
                String name = field.getName();
                Class<?> type = field.getType();
                if (!Collection.class.isAssignableFrom(type)) continue;
                // A plural name falls back to its singular when the plural itself is not a key,
                // e.g. "ids" becomes "id" and "statuses" becomes "status".
                if (name.endsWith("s") && !tableMap.containsKey(name) && tableMap.containsKey(name.substring(0, name.length() - 1)))
                    name = name.substring(0, name.length() - 1);
                else if (name.endsWith("es") && !tableMap.containsKey(name))
                    name = name.substring(0, name.length() - 2);
                // Collections with no matching table field are skipped rather than failing.
                if (!tableMap.containsKey(name)) continue;
                // An empty collection returns null at once, dropping the whole wrapper; callers
                // read null as "nothing can match".
                if (!((Collection<?>) value).isEmpty())
                    wrapper.in(tableMap.get(name), ((Collection<?>) value));
                else return null;
            } catch (IllegalAccessException e) {
                // An unreadable field is printed and skipped; the remaining fields are still
                // processed.
                e.printStackTrace();
            }
        }
        Result<Wrapper<Entity>> r = new Result<>();
        r.setResult(wrapper);
        return r;
    }

    /**
     * On failure the result is an empty ArrayList, so callers can iterate it without a null check.
     * No inject methods run here.
     */
    default Result<List<Vo>> list(Wrapper<Entity> wrapper) {
        Result<List<Vo>> r = new Result<>();
        try {
            List<Entity> list = this.getBaseMapper().selectList(wrapper);
            List<Vo> vos = BeanUtil.copyToList(list, getVoClass());
            r.setResult(vos);
            r.setSuccess(true);
        } catch (Exception e) {
            r.setSuccess(false);
            r.setMessage(ExceptionUtil.getRootCauseMessage(e));
            r.setResult(new ArrayList<>());
        }
        return r;
    }

    /**
     * SqlHelper.retCount turns the mapper's Long into a long. Any exception returns 0, which looks
     * the same as no matching rows.
     */
    default long count(Wrapper<Entity> wrapper) {
        try {
            return SqlHelper.retCount(this.getBaseMapper().selectCount(wrapper));
        } catch (Exception e) {
            return 0;
        }
    }

    default Result<IPage<Vo>> page(IPage<Vo> page, ConditionForm conditionForm) {
        Result<IPage<Vo>> r = new Result<>();
        // Keeps the requested current and size with total 0; it is returned when an empty form
        // collection makes any query pointless.
        IPage<Vo> defaultPage = new Page<>(page.getCurrent(), page.getSize(), 0);
        Entity entity = BeanUtil.copyProperties(conditionForm, getEntityClass());
        Result<Wrapper<Entity>> wrapperResult = wrapperByForm(new QueryWrapper<>(entity), conditionForm);
        if (wrapperResult == null || wrapperResult.isEmpty()) {
            r.setSuccess(true);
            r.setResult(defaultPage);
        } else {
            if (wrapperResult.isSuccess())
                r = this.page(page, wrapperResult.getResult());
            else {
                r.setSuccess(false);
                r.setMessage(wrapperResult.getMessage());
            }
            if (!r.isEmpty())
                autoInject(r.getResult().getRecords(), conditionForm, false);
        }
        return r;
    }

    /**
     * A fresh entity page carries the requested current, size and orders to selectPage. The Vo
     * page copies current, size and total from the mapper's result, so the total reflects the
     * count query. No inject methods run on this path.
     */
    default Result<IPage<Vo>> page(IPage<Vo> page, Wrapper<Entity> wrapper) {
        Result<IPage<Vo>> r = new Result<>();
        try {
            Page<Entity> search = new Page<>(page.getCurrent(), page.getSize());
            search.setOrders(page.orders());
            Page<Entity> entityPage = this.getBaseMapper().selectPage(search, wrapper);
            Page<Vo> voPage = new Page<>(entityPage.getCurrent(), entityPage.getSize(), entityPage.getTotal());
            List<Vo> vos = BeanUtil.copyToList(entityPage.getRecords(), getVoClass());
            voPage.setRecords(vos);
            r.setResult(voPage);
            r.setSuccess(true);
        } catch (Exception e) {
            r.setSuccess(false);
            r.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        return r;
    }
}
