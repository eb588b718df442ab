package com.ly.mybatis.mapperservice.annotation;

import cn.hutool.extra.spring.SpringUtil;

import com.ly.mybatis.mapperservice.service.RepositoryService;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * <ul>
 * <li>启用 mapper plus</li>
 * </ul>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Import({RepositoryService.class, SpringUtil.class})
public @interface EnableMapperPlus {
}
