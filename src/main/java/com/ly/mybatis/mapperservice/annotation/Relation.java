package com.ly.mybatis.mapperservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <ul>
 * <li>实体类的关联类：视图类、查询条件类、批量操作的索引字段</li>
 * <li>只能注解到实体类上</li>
 * </ul>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Relation {

    /**
     * View class the rows are copied into. Only the first is used; empty means the entity class.
     */
    Class<?>[] vo() default {};

    /**
     * Condition form class of the queries. Only the first is used; empty means the entity class.
     */
    Class<?>[] conditionForm() default {};

    /**
     * Property names that key the batch jobs. Empty means the primary key.
     */
    String[] indexes() default {};
}
