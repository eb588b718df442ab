/*
 * Shared accessors and batch helpers for mapper-backed repositories. executeBatch queues one
 * statement per entity through a consumer the caller supplies, inside a MyBatis-Plus batch
 * session, and gathers the flushed results. The other methods delegate to SqlHelper.
 */
package com.ly.mybatis.mapperservice.service.core;

import com.baomidou.mybatisplus.core.enums.SqlMethod;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Assert;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.session.SqlSession;
import org.springframework.util.CollectionUtils;

public interface Base<Mapper extends BaseMapper<Entity>,Entity> {
    Class<Mapper> getMapperClass();

    Mapper getBaseMapper();

    Class<Entity> getEntityClass();

    /**
     * <p>批量执行，每满一个批次刷新一次并收集执行结果</p>
     *
     * @param entities 实体对象集合
     * @param batchSize 每批次数量
     */
    default List<BatchResult> executeBatch(Collection<Entity> entities, int batchSize, BiConsumer<SqlSession, Entity> consumer) {
        Assert.isFalse(batchSize < 1, "batchSize must not be less than one");
        List<BatchResult> batchResults =  Collections.synchronizedList(new ArrayList<>());//保证线程安全
        // A null or empty collection returns the empty list before any session opens.
        if (CollectionUtils.isEmpty(entities)) {
            return batchResults;
        }
        SqlHelper.executeBatch(getEntityClass(), LogFactory.getLog(this.getClass()), (sqlSession) -> {
            int size = entities.size();
            int i = 1;
            for (Entity anEntity : entities) {
                consumer.accept(sqlSession,anEntity);
                // Flushes after every batchSize-th entity and after the last one: 5 entities with
                // batchSize 2 flush at 2, 4 and 5. Results exist only after a flush.
                if ((i % batchSize == 0) || i == size) {
                    batchResults.addAll(sqlSession.flushStatements());
                }
                i++;
            }
        });
        return batchResults;
    }

    default boolean retBool(Integer result) {
        // True only for a non-null count of at least one.
        return SqlHelper.retBool(result);
    }

    default String getSqlStatement(SqlMethod sqlMethod) {
        // Builds the statement id from the mapper interface name and the SqlMethod's method name.
        return SqlHelper.getSqlStatement(this.getMapperClass(), sqlMethod);
    }
}
