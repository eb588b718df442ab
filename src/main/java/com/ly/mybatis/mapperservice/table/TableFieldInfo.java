/*
 * Pairs a property name and its column with the MyBatis-Plus table metadata they came from.
 * getValue and setValue hand the entity and the property name to that metadata, so they read and
 * write the property on any entity of that table without knowing its class.
 */
package com.ly.mybatis.mapperservice.table;

/**
 * One mapped property of an entity, read and written through MyBatis-Plus's table metadata.
 */
public class TableFieldInfo {
    private final com.baomidou.mybatisplus.core.metadata.TableInfo tableInfo;
    private final String property;
    private final String column;

    public TableFieldInfo(com.baomidou.mybatisplus.core.metadata.TableInfo tableInfo, String property, String column) {
        this.tableInfo = tableInfo;
        this.property = property;
        this.column = column;
    }

    public String getProperty() {
        return property;
    }

    public String getColumn() {
        return column;
    }

    public Object getValue(Object entity) {
        return tableInfo.getPropertyValue(entity, property);
    }

    public void setValue(Object entity, Object value) {
        tableInfo.setPropertyValue(entity, property, value);
    }
}
