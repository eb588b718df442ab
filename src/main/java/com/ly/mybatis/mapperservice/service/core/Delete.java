/*
 * Delete operations on the mapper that report a boolean and swallow any exception instead of
 * propagating it.
 */
package com.ly.mybatis.mapperservice.service.core;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.io.Serializable;
import java.util.Collection;

public interface Delete<Mapper extends BaseMapper<Entity>, Entity> extends Base<Mapper, Entity> {
    default boolean delete(Wrapper<Entity> wrapper) {

        try {
            // True only means no exception was thrown; deleting zero rows still returns true.
            getBaseMapper().delete(wrapper);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    default boolean delete(Collection<? extends Serializable> ids) {
        try {
            getBaseMapper().deleteBatchIds(ids);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
