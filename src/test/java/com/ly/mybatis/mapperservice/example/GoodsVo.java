package com.ly.mybatis.mapperservice.example;

/**
 * The view of a Goods row; label is filled by GoodsInjector.
 */
public class GoodsVo extends Goods {
    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
