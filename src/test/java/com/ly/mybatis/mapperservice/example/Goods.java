/*
 * Maps one goods row with id, code, name, price and status. MyBatis-Plus builds rows through the
 * no-argument constructor. Callers use the three-argument one, which leaves id and status null.
 * The tests show that null fields are left out of updates.
 */
package com.ly.mybatis.mapperservice.example;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.ly.mybatis.mapperservice.annotation.Relation;

/**
 * The example's entity: rows come back as GoodsVo, queries by form take a GoodsForm, and the batch
 * jobs match rows on code.
 */
@Relation(vo = GoodsVo.class, conditionForm = GoodsForm.class, indexes = "code")
public class Goods {
    /**
     * The database generates the id and MyBatis-Plus writes it back into the entity after insert,
     * which is how callers and tests read getId right after inserting.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String code;
    private String name;
    private Integer price;
    private String status;

    public Goods() {
    }

    public Goods(String code, String name, Integer price) {
        this.code = code;
        this.name = name;
        this.price = price;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
