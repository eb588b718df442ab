/*
 * Gives Goods a MyBatis-Plus mapper whose only methods are those inherited from BaseMapper.
 */
package com.ly.mybatis.mapperservice.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface GoodsMapper extends BaseMapper<Goods> {
}
