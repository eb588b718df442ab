/*
 * Runs each RepositoryService job against the example application's database and checks the
 * outcome by reading rows back through GoodsMapper, bypassing the service. Each test starts from
 * an empty table, seeds rows with the mapper, calls the service, then asserts both the returned
 * Result or batch outcome and the stored rows. Goods carries @Relation with GoodsVo, GoodsForm and
 * the index code, so reads come back as GoodsVo, forms add conditions, and batch jobs match on
 * code instead of id.
 */
package com.ly.mybatis.mapperservice.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.ly.mybatis.mapperservice.example.ExampleApplication;
import com.ly.mybatis.mapperservice.example.Goods;
import com.ly.mybatis.mapperservice.example.GoodsForm;
import com.ly.mybatis.mapperservice.example.GoodsMapper;
import com.ly.mybatis.mapperservice.example.GoodsVo;
import com.ly.mybatis.mapperservice.model.BatchResult;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.service.builder.RepositoryTemplateBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mockito;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * RepositoryService's jobs on the example application, each against the rows it reads back.
 */
@SpringBootTest(classes = ExampleApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class RepositoryServiceTest {

    @Resource
    private RepositoryService service;

    @Resource
    private GoodsMapper goodsMapper;

    /**
     * A null wrapper puts no condition on the delete, so every row goes and each test sees only
     * the rows it seeds.
     */
    @BeforeEach
    void clear() {
        goodsMapper.delete(null);
    }

    @Test
    void insertWithAndWithoutEntityClass() {
        // The first call names the entity class and the second leaves the service to find it from
        // the object. Both must hand back the entity with its generated id, which selectById then
        // uses.
        Result<Goods> apple = service.insert(Goods.class, new Goods("A", "apple", 3));
        Result<Goods> banana = service.insert(new Goods("B", "banana", 2));
        assertTrue(apple.isSuccess() && banana.isSuccess());
        assertEquals("apple", goodsMapper.selectById(apple.getResult().getId()).getName());
        assertEquals("banana", goodsMapper.selectById(banana.getResult().getId()).getName());
    }

    @Test
    void updateByWrapperByIdAndByOwnKey() {
        seed("A", "apple", 3);
        Goods banana = seed("B", "banana", 2);
        Goods cherry = seed("C", "cherry", 9);
        // The entity sets only price and the wrapper picks code A, so only A's price changes to 4.
        // The null fields of the entity are not written.
        assertTrue(service.update(Goods.class, new Goods(null, null, 4), new UpdateWrapper<Goods>().eq("code", "A")).isSuccess());
        // With no entity at all, the wrapper's own set clause supplies the change.
        assertTrue(service.update(Goods.class, (Goods) null, new UpdateWrapper<Goods>().set("status", "sold").eq("code", "A")).isSuccess());
        // Update by id with only name set. B's price of 2 stays, as asserted below.
        Result<Goods> byId = service.update(Goods.class, banana.getId(), new Goods(null, "blueberry", null));
        assertEquals(banana.getId(), byId.getResult().getId());
        // cherry got its id from the seed insert, so update(cherry) finds the row by that id.
        cherry.setPrice(10);
        assertTrue(service.update(cherry).isSuccess());
        assertEquals(4, row("A").getPrice());
        assertEquals("sold", row("A").getStatus());
        assertEquals("blueberry", row("B").getName());
        assertEquals(2, row("B").getPrice());
        assertEquals(10, row("C").getPrice());
    }

    @Test
    void updateByOwnKeyWithoutKeyFails() {
        // A Goods built by this constructor has no id. Updating it by its own key returns a failed
        // Result with the asserted message rather than throwing.
        Result<Goods> result = service.update(new Goods("A", "apple", 3));
        assertFalse(result.isSuccess());
        assertEquals("更新主键缺失", result.getMessage());
    }

    @Test
    void deleteByWrapperAndByIds() {
        seed("A", "apple", 3);
        Goods banana = seed("B", "banana", 2);
        seed("C", "cherry", 9);
        assertTrue(service.delete(Goods.class, new QueryWrapper<Goods>().eq("code", "A")));
        // Delete by a list of ids, here only banana's.
        assertTrue(service.delete(Goods.class, Collections.singletonList(banana.getId())));
        assertEquals(List.of("C"), codes(goodsMapper.selectList(null)));
    }

    @Test
    void detailByIdByFormAndByWrapper() {
        Goods apple = seed("A", "apple", 3);
        seed("B", "banana", 2);
        Result<GoodsVo> byId = service.detail(Goods.class, apple.getId());
        // The form's codes [B] become code IN (B), which matches banana alone.
        Result<GoodsVo> byForm = service.detail(Goods.class, form(List.of("B")));
        // Only banana has price 2.
        Result<GoodsVo> byWrapper = service.detail(Goods.class, new QueryWrapper<Goods>().eq("price", 2));
        assertEquals("apple", byId.getResult().getName());
        assertTrue(byForm.isSuccess());
        assertEquals("banana", byForm.getResult().getName());
        assertTrue(byWrapper.isSuccess());
        assertEquals("B", byWrapper.getResult().getCode());
    }

    @Test
    void detailByWrapperMatchingSeveralRowsReturnsTheFirstAndFails() {
        seed("A", "apple", 3);
        seed("B", "banana", 3);
        // Two rows have price 3, and ordered by code A comes first. The service reports failure
        // with the asserted message, yet still returns that first row.
        Result<GoodsVo> result = service.detail(Goods.class, new QueryWrapper<Goods>().eq("price", 3).orderByAsc("code"));
        assertFalse(result.isSuccess());
        assertEquals("不止一条记录", result.getMessage());
        assertEquals("A", result.getResult().getCode());
    }

    @Test
    void listByWrapperByIdsAndByFormAsViews() {
        Goods apple = seed("A", "apple", 3);
        Goods banana = seed("B", "banana", 2);
        seed("C", "cherry", 9);
        // price > 2 keeps A at 3 and C at 9 but not B at 2.
        Result<List<GoodsVo>> byWrapper = service.list(Goods.class, new QueryWrapper<Goods>().gt("price", 2).orderByAsc("code"));
        Result<List<GoodsVo>> byIds = service.list(Goods.class, List.of(apple.getId(), banana.getId()));
        GoodsForm form = form(List.of("A", "C"));
        form.setName("cherry");
        // Form conditions combine, so code IN (A, C) together with name = cherry leaves only C.
        Result<List<GoodsVo>> byForm = service.list(Goods.class, form);
        // banana is marked sold only after the queries above ran. The status query below then
        // finds B alone.
        banana.setStatus("sold");
        goodsMapper.updateById(banana);
        GoodsForm byStatuses = new GoodsForm();
        byStatuses.setStatuses(List.of("sold"));
        Result<List<GoodsVo>> byStatus = service.list(Goods.class, byStatuses);
        assertEquals(List.of("B"), codes(byStatus.getResult()));
        assertEquals(List.of("A", "C"), codes(byWrapper.getResult()));
        assertEquals(List.of("A", "B"), codes(byIds.getResult()));
        assertEquals(List.of("C"), codes(byForm.getResult()));
        // @Relation(vo): rows come back as the view class
        assertEquals(GoodsVo.class, byForm.getResult().get(0).getClass());
    }

    @Test
    void countByWrapper() {
        seed("A", "apple", 3);
        seed("B", "banana", 2);
        seed("C", "cherry", 9);
        // price >= 3 matches A at 3 and C at 9, so the count is 2.
        assertEquals(2, service.count(Goods.class, new QueryWrapper<Goods>().ge("price", 3)));
    }

    @Test
    void pageByFormAndByWrapper() {
        seed("A", "apple", 3);
        seed("B", "banana", 2);
        seed("C", "cherry", 9);
        // Codes descending give C, B, A. Page 1 of size 2 holds C and B, so page 2 holds A alone,
        // and the total counts all 3.
        Page<GoodsVo> second = new Page<>(2, 2);
        second.addOrder(OrderItem.desc("code"));
        Result<IPage<GoodsVo>> byForm = service.page(Goods.class, second, form(List.of("A", "B", "C")));
        // price >= 3 keeps A at 3 and C at 9. By price descending C comes first, so page 1 of size
        // 1 holds C and the total is 2.
        Result<IPage<GoodsVo>> byWrapper = service.page(Goods.class, new Page<>(1, 1), new QueryWrapper<Goods>().ge("price", 3).orderByDesc("price"));
        assertEquals(List.of(2L, 2L, 3L), List.of(byForm.getResult().getCurrent(), byForm.getResult().getSize(), byForm.getResult().getTotal()));
        assertEquals(List.of("A"), codes(byForm.getResult().getRecords()));
        assertEquals(List.of(1L, 1L, 2L), List.of(byWrapper.getResult().getCurrent(), byWrapper.getResult().getSize(), byWrapper.getResult().getTotal()));
        assertEquals(List.of("C"), codes(byWrapper.getResult().getRecords()));
    }

    /**
     * An empty codes list matches nothing rather than everything. detail fails with the asserted
     * message, list succeeds with no rows, and the page keeps the requested current 3 and size 5
     * with total 0.
     */
    @Test
    void formWithEmptyCollectionMatchesNothing() {
        seed("A", "apple", 3);
        Result<GoodsVo> detail = service.detail(Goods.class, form(List.of()));
        Result<List<GoodsVo>> list = service.list(Goods.class, form(List.of()));
        Result<IPage<GoodsVo>> page = service.page(Goods.class, new Page<>(3, 5), form(List.of()));
        assertFalse(detail.isSuccess());
        assertEquals("无法获取wrapper", detail.getMessage());
        assertTrue(list.isSuccess() && list.getResult().isEmpty());
        assertEquals(List.of(3L, 5L, 0L), List.of(page.getResult().getCurrent(), page.getResult().getSize(), page.getResult().getTotal()));
    }

    /**
     * GoodsInjector builds the label from code, name and price. The test expects a label on detail
     * by id or by wrapper every time, but on list and page by form only once injectLabel is true.
     */
    @Test
    void autoInjectRunsForDetailAndForFormsOnlyWhenFlagged() {
        Goods apple = seed("A", "apple", 3);
        Result<GoodsVo> byId = service.detail(Goods.class, apple.getId());
        Result<GoodsVo> byWrapper = service.detail(Goods.class, new QueryWrapper<Goods>().eq("code", "A"));
        GoodsForm form = form(List.of("A"));
        Result<List<GoodsVo>> unflagged = service.list(Goods.class, form);
        form.setInjectLabel(true);
        Result<List<GoodsVo>> flagged = service.list(Goods.class, form);
        Result<IPage<GoodsVo>> flaggedPage = service.page(Goods.class, new Page<>(1, 10), form);
        assertEquals("A apple @3", byId.getResult().getLabel());
        assertEquals("A apple @3", byWrapper.getResult().getLabel());
        assertNull(unflagged.getResult().get(0).getLabel());
        assertEquals("A apple @3", flagged.getResult().get(0).getLabel());
        assertEquals("A apple @3", flaggedPage.getResult().getRecords().get(0).getLabel());
    }

    @Test
    void insertBatchDropsLaterEntitiesWithAKeyAlreadySeen() {
        // With batch size 1, the third entity repeats code A, the @Relation index. It is expected
        // to be dropped, appearing in neither success nor fail, and the stored A keeps the name
        // apple.
        BatchResult<Goods> result = service.insertBatch(List.of(
                new Goods("A", "apple", 3), new Goods("B", "banana", 2), new Goods("A", "avocado", 5)), 1);
        assertEquals(List.of("A", "B"), codes(result.success()));
        assertTrue(result.fail().isEmpty());
        assertEquals(List.of("apple", "banana"), goodsMapper.selectList(new QueryWrapper<Goods>().orderByAsc("code"))
                .stream().map(Goods::getName).collect(Collectors.toList()));
    }

    @Test
    void updateBatchAndDeleteBatchMatchRowsOnRelationIndexes() {
        // The entities carry no id: @Relation(indexes = "code") keys them.
        Goods apple = seed("A", "apple", 3);
        seed("B", "banana", 2);
        seed("C", "cherry", 9);
        // A matches a stored row and is updated in place, keeping its id. Z matches no row and a
        // null code cannot be matched, so both land in fail in input order.
        BatchResult<Goods> updated = service.updateBatch(List.of(new Goods("A", "apricot", 4), new Goods("Z", "zucchini", 1), new Goods(null, "nameless", 1)), 10);
        // Only code is set, and deleteBatch matches B on it.
        BatchResult<Goods> deleted = service.deleteBatch(List.of(new Goods("B", null, null)), 10);
        assertEquals(List.of("A"), codes(updated.success()));
        assertEquals(Arrays.asList("Z", null), codes(updated.fail()));
        assertEquals(List.of("B"), codes(deleted.success()));
        assertEquals(List.of("A", "C"), codes(goodsMapper.selectList(new QueryWrapper<Goods>().orderByAsc("code"))));
        assertEquals(apple.getId(), row("A").getId());
        assertEquals("apricot", row("A").getName());
        assertEquals(4, row("A").getPrice());
    }

    @Test
    void saveOrUpdateBatchInsertsNewRowsAndUpdatesOnlyChangedOnes(CapturedOutput output) {
        seed("A", "apple", 3);
        seed("B", "banana", 2);
        // The update statement's log shows which entities were sent to the database.
        LoggingSystem logging = LoggingSystem.get(getClass().getClassLoader());
        // At DEBUG the mapper's update statement logs a parameters line, and the assertion below
        // counts those lines to see how many updates were sent.
        logging.setLogLevel(GoodsMapper.class.getName() + ".update", LogLevel.DEBUG);
        // A equals its stored row, B has a new price and C is new. The test expects C inserted and
        // both B and A reported as updated, B first. Only one update is logged, so the unchanged A
        // is never sent to the database.
        ImportBatchResult<Goods> result = service.saveOrUpdateBatch(List.of(
                new Goods("A", "apple", 3), new Goods("B", "banana", 5), new Goods("C", "cherry", 9)), 10);
        // A null level resets the logger to its configured default, so later tests do not log
        // updates.
        logging.setLogLevel(GoodsMapper.class.getName() + ".update", null);
        assertEquals(List.of("C"), codes(result.getInsert()));
        assertEquals(List.of("B", "A"), codes(result.getUpdate()));
        assertTrue(result.getFail().isEmpty());
        assertEquals(1, output.getOut().lines().filter(line -> line.contains("==> Parameters:")).count());
        assertEquals(5, row("B").getPrice());
        assertEquals("cherry", row("C").getName());
    }

    @Test
    void saveOrUpdateBatchReportsAnUpdateTheDatabaseRefusesAsFailed() {
        seed("A", "apple", 3);
        // A 100-character name for an existing code. The test expects the database to refuse the
        // update, the entity to land in fail, and the row to keep apple.
        Goods tooLong = new Goods("A", "a".repeat(100), 3);
        ImportBatchResult<Goods> result = service.saveOrUpdateBatch(List.of(tooLong), 10);
        assertEquals(List.of(tooLong), result.getFail());
        assertTrue(result.getUpdate().isEmpty());
        assertEquals("apple", row("A").getName());
    }

    @Test
    void batchesRefuseNonPositiveBatchSize() {
        // A batch size of zero or less stops each job before any work. The three plain batches
        // return the asserted message, saveOrUpdateBatch puts every entity in fail, and the table
        // stays empty.
        List<Goods> goods = List.of(new Goods("A", "apple", 3));
        assertEquals("batchSize <= 0", service.insertBatch(goods, 0).getMessage());
        assertEquals("batchSize <= 0", service.updateBatch(goods, 0).getMessage());
        assertEquals("batchSize <= 0", service.deleteBatch(goods, -1).getMessage());
        assertEquals(goods, service.saveOrUpdateBatch(goods, 0).getFail());
        assertEquals(0, goodsMapper.selectCount(null));
    }

    @Test
    void entityClassWithoutMapperIsUnsupported() {
        // GoodsForm has no mapper, so the service has no repository for it and throws.
        assertThrows(UnsupportedOperationException.class, () -> service.insert(new GoodsForm()));
    }

    @Test
    void templateBuildsForAMapperThatIsNoJdkProxy() {
        // The builder gets a Mockito mock of GoodsMapper instead of the mapper bean. It must still
        // find Goods as the entity and GoodsVo as the view named by Goods's @Relation.
        RepositoryTemplateBuilder builder = new RepositoryTemplateBuilder(Mockito.mock(GoodsMapper.class));
        builder.parse();
        assertEquals(Goods.class, builder.getEntityClass());
        assertEquals(GoodsVo.class, builder.getTemplate().getVoClass());
    }

    /**
     * insert fills in the id the database generates, which tests read back from the returned
     * object.
     */
    private Goods seed(String code, String name, int price) {
        Goods goods = new Goods(code, name, price);
        goodsMapper.insert(goods);
        return goods;
    }

    /**
     * Reads the stored row by code straight from the mapper, bypassing the service.
     */
    private Goods row(String code) {
        return goodsMapper.selectOne(new QueryWrapper<Goods>().eq("code", code));
    }

    private static GoodsForm form(List<String> codes) {
        GoodsForm form = new GoodsForm();
        form.setCodes(codes);
        return form;
    }

    /**
     * Keeps null codes. The expected list for updateBatch's fail is built with Arrays.asList
     * because that method accepts null where List.of does not.
     */
    private static List<String> codes(List<? extends Goods> goods) {
        return goods.stream().map(Goods::getCode).collect(Collectors.toList());
    }
}
