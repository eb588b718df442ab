/*
 * Registers a hand-written Insert repository for Goods next to the example application and checks
 * that RepositoryService routes insert through it. GoodsInsert records each entity it receives and
 * then runs the interface's default insert. The test can therefore see both that the call passed
 * through GoodsInsert and that the row was stored.
 */
package com.ly.mybatis.mapperservice.service;

import com.ly.mybatis.mapperservice.example.ExampleApplication;
import com.ly.mybatis.mapperservice.example.Goods;
import com.ly.mybatis.mapperservice.example.GoodsMapper;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.service.core.Insert;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A caller's own Insert repository for Goods takes the place of the generated one.
 */
@SpringBootTest(classes = {ExampleApplication.class, HandWrittenRepositoryTest.GoodsInsert.class})
class HandWrittenRepositoryTest {

    // A plain static class listed in @SpringBootTest, which makes it a bean that can be injected
    // below.
    static class GoodsInsert implements Insert<GoodsMapper, Goods> {
        final List<Goods> inserted = new ArrayList<>();

        @Resource
        private GoodsMapper goodsMapper;

        @Override
        public Class<GoodsMapper> getMapperClass() {
            return GoodsMapper.class;
        }

        @Override
        public GoodsMapper getBaseMapper() {
            return goodsMapper;
        }

        @Override
        public Class<Goods> getEntityClass() {
            return Goods.class;
        }

        @Override
        public Result<Goods> insert(Goods goods) {
            inserted.add(goods);
            // Delegates to the default insert of Insert once the entity is recorded.
            return Insert.super.insert(goods);
        }
    }

    @Resource
    private RepositoryService service;

    @Resource
    private GoodsInsert goodsInsert;

    @Resource
    private GoodsMapper goodsMapper;

    @Test
    void handWrittenRepositoryServesItsEntity() {
        Goods apple = new Goods("A", "apple", 3);
        assertTrue(service.insert(apple).isSuccess());
        // Goods does not override equals, so this passes only if the very same object reached the
        // hand-written repository. Its filled id then lets selectById find the stored row.
        assertEquals(List.of(apple), goodsInsert.inserted);
        assertEquals("apple", goodsMapper.selectById(apple.getId()).getName());
    }
}
