/*
 * Fills each view's label from its code, name and price, for example "A apple @3" for apple at
 * price 3.
 */
package com.ly.mybatis.mapperservice.example;

import com.ly.mybatis.mapperservice.annotation.AutoInject;

import java.util.Collection;

@AutoInject(entityClass = Goods.class)
public class GoodsInjector {

    public void injectLabel(Collection<GoodsVo> vos) {
        vos.forEach(vo -> vo.setLabel(vo.getCode() + " " + vo.getName() + " @" + vo.getPrice()));
    }
}
