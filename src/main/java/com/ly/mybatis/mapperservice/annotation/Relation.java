package com.ly.mybatis.mapperservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <ul>
 * <li>The classes related to an entity: its view, its condition form, and the key fields of the batch jobs</li>
 * <li>Only on entity classes</li>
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
