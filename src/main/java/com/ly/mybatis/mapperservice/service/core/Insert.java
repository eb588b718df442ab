/*
 * Inserts one entity through the base mapper and returns the entity in a Result; a null entity
 * fails with no message, and any exception becomes a failure carrying the exception's root-cause
 * message.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ly.mybatis.mapperservice.model.Result;

public interface Insert<Mapper extends BaseMapper<Entity>, Entity> extends Base<Mapper, Entity> {

    default Result<Entity> insert(Entity entity) {
        Result<Entity> r = new Result<Entity>();
        if (null != entity) {
            try {
                r.setSuccess(retBool(getBaseMapper().insert(entity)));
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
}
