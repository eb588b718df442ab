/*
 * Starts the example application, takes RepositoryService from the context and runs one call of
 * each kind on Goods, printing what comes back. The calls depend on their order: insertBatch
 * stores A, B and C, then list and page read them. Next, saveOrUpdateBatch changes B and adds D,
 * and detail reads B again by the id that insertBatch filled in. The try block closes the context
 * at its end, which shuts the application down.
 */
package com.ly.mybatis.mapperservice.example;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.ly.mybatis.mapperservice.annotation.EnableMapperPlus;
import com.ly.mybatis.mapperservice.model.BatchResult;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.service.RepositoryService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * The library's example, as a caller writes it, on an H2 database in memory.
 */
@EnableMapperPlus
@SpringBootApplication
public class ExampleApplication {

    /**
     * Without the pagination interceptor for H2, page queries are neither limited nor counted, so
     * the page call below would not give two records with a total.
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.H2));
        return interceptor;
    }

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            RepositoryService service = context.getBean(RepositoryService.class);

            BatchResult<Goods> inserted = service.insertBatch(Arrays.asList(
                    new Goods("A", "apple", 3), new Goods("B", "banana", 2), new Goods("C", "cherry", 9)), 100);
            System.out.println("insertBatch inserted " + codes(inserted.success()));

            GoodsForm form = new GoodsForm();
            form.setCodes(Arrays.asList("A", "C"));
            form.setInjectLabel(true);
            // injectLabel set to true makes GoodsInjector fill the labels, so this prints "A apple
            // @3" and "C cherry @9".
            Result<List<GoodsVo>> list = service.list(Goods.class, form);
            list.getResult().forEach(vo -> System.out.println("list by codes A,C: " + vo.getLabel()));

            // Ordered by code, page 1 of size 2 holds A and B out of a total of 3.
            Result<IPage<GoodsVo>> page = service.page(Goods.class, new Page<>(1, 2), new QueryWrapper<Goods>().orderByAsc("code"));
            System.out.println("page 1 of size 2: total " + page.getResult().getTotal() + ", records " + codes(page.getResult().getRecords()));

            // B matches a stored row on its code, the @Relation index, and is updated to price 5.
            // D matches no row and is inserted.
            ImportBatchResult<Goods> saved = service.saveOrUpdateBatch(Arrays.asList(
                    new Goods("B", "banana", 5), new Goods("D", "date", 4)), 100);
            System.out.println("saveOrUpdateBatch inserted " + codes(saved.getInsert()) + ", updated " + codes(saved.getUpdate()));
            // Element 1 of the insert result is banana, whose id insertBatch filled in, so this
            // reads the row that saveOrUpdateBatch just changed.
            Result<GoodsVo> banana = service.detail(Goods.class, inserted.success().get(1).getId());
            System.out.println("detail by id after saveOrUpdateBatch: " + banana.getResult().getLabel());
        }
    }

    private static String codes(List<? extends Goods> goods) {
        return goods.stream().map(Goods::getCode).collect(Collectors.joining(","));
    }
}
