/*
 * Abstract type joining the Batch, Delete and Select interfaces for one mapper, entity, vo and
 * condition form; RepositoryTemplateBuilder subclasses it at runtime to supply its accessors.
 */
package com.ly.mybatis.mapperservice.service.builder;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ly.mybatis.mapperservice.service.core.Batch;
import com.ly.mybatis.mapperservice.service.core.Delete;
import com.ly.mybatis.mapperservice.service.core.Select;

public abstract class RepositoryTemplate<Mapper extends BaseMapper<Entity>, Entity, Vo, ConditionForm>
        implements
        Batch<Mapper, Entity>,
        Delete<Mapper, Entity>,
        Select<Mapper, Entity, Vo, ConditionForm> {
}
