/*
 * Updates entities through the base mapper in four ways: by wrapper alone, by entity plus wrapper,
 * by an explicit id, or by the key already in the entity. The key-based paths look up the entity's
 * table info to find its primary field. They fail with a message when the entity, the table info
 * or the primary field is missing. Mapper exceptions become failures with the root-cause message,
 * and success Results carry the entity that was passed in.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.io.Serializable;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public interface Update<Mapper extends BaseMapper<Entity>, Entity> extends Base<Mapper, Entity> {
    // Passes a null entity, so the wrapper's set clauses supply the changes. The inner success
    // flag is copied into both success and the Boolean result.
    default Result<Boolean> update(Wrapper<Entity> updateWrapper) {
        Result<Boolean> result = new Result<>();
        Result<Entity> r = this.update(null, updateWrapper);
        result.setSuccess(r.isSuccess());
        result.setResult(r.isSuccess());
        result.setMessage(r.getMessage());
        return result;
    }

    // A null entity fails with no message unless a wrapper is given, whose set clauses are then the
    // update. The wrapper selects the rows that are updated.
    default Result<Entity> update(Entity entity, Wrapper<Entity> updateWrapper) {
        Result<Entity> r = new Result<>();
        if (null != entity || null != updateWrapper) {
            try {
                r.setSuccess(retBool(getBaseMapper().update(entity, updateWrapper)));
                r.setResult(entity);
            } catch (Exception e) {
                r.setSuccess(false);
                r.setMessage(ExceptionUtil.getRootCauseMessage(e));
            }
        } else {
            r.setSuccess(false);
        }
        return r;
    }

    // Checks run in order: entity, then table info, then primary field. Each check returns early
    // with its own message.
    default Result<Entity> update(Serializable id, Entity entity) {
        Result<Entity> r = new Result<>();
        if (null == entity) {
            r.setSuccess(false);
            r.setMessage("entity不能为空");
            return r;
        }
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
        if (tableInfo == null) {
            r.setSuccess(false);
            r.setMessage("无法找到entity对应的tableinfo, entity:" + getEntityClass().getName());
            return r;
        }
        if (tableInfo.getPrimaryFieldInfo() == null) {
            r.setSuccess(false);
            r.setMessage("entity没有主键, entity: " + getEntityClass().getName());
            return r;
        }
        try {
            // Writes id into the entity's primary key field before updateById. This mutates the
            // caller's entity and overwrites any key it held.
            tableInfo.getPrimaryFieldInfo().setValue(entity, id);
            r.setSuccess(retBool(getBaseMapper().updateById(entity)));
            r.setResult(entity);
        } catch (Exception e) {
            r.setSuccess(false);
            r.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        return r;
    }

    // Unlike update(id, entity), the key must already be set on the entity.
    default Result<Entity> update(Entity entity) {
        Result<Entity> r = new Result<>();
        if (null == entity) {
            r.setSuccess(false);
            r.setMessage("entity不能为空");
            return r;
        }
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
        if (tableInfo == null) {
            r.setSuccess(false);
            r.setMessage("无法找到entity对应的tableinfo, entity:" + getEntityClass().getName());
            return r;
        }
        if (tableInfo.getPrimaryFieldInfo() == null) {
            r.setSuccess(false);
            r.setMessage("entity没有主键, entity: " + getEntityClass().getName());
            return r;
        }
        // Rejects a null key before updateById, so an update without a row key never reaches the
        // mapper.
        if(tableInfo.getPrimaryFieldInfo().getValue(entity) == null) {
            r.setSuccess(false);
            r.setMessage("更新主键缺失");
            return r;
        }
        try {
            r.setSuccess(retBool(getBaseMapper().updateById(entity)));
            r.setResult(entity);
        } catch (Exception e) {
            r.setSuccess(false);
            r.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        return r;
    }
}
