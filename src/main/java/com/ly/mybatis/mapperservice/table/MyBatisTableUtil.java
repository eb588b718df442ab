package com.ly.mybatis.mapperservice.table;

import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads an entity's table from the metadata MyBatis-Plus built for its mapper.
 */
public class MyBatisTableUtil {

    /**
     * Null when MyBatis-Plus holds no table for the class.
     */
    public static TableInfo getTableInfo(Class<?> entityClass) {
        com.baomidou.mybatisplus.core.metadata.TableInfo info = TableInfoHelper.getTableInfo(entityClass);
        if (info == null) {
            return null;
        }
        List<TableFieldInfo> fieldList = info.getFieldList()
                .stream()
                .map(field -> new TableFieldInfo(info, field.getProperty(), field.getColumn()))
                .collect(Collectors.toList());
        TableFieldInfo primary = info.havePK() ? new TableFieldInfo(info, info.getKeyProperty(), info.getKeyColumn()) : null;
        com.baomidou.mybatisplus.core.metadata.TableFieldInfo logicDelete = info.getLogicDeleteFieldInfo();
        TableFieldInfo logicDeleteFieldInfo = logicDelete == null ? null : new TableFieldInfo(info, logicDelete.getProperty(), logicDelete.getColumn());
        return new TableInfo(fieldList, primary, logicDeleteFieldInfo);
    }

    /**
     * Property name to column, for each mapped field and the primary key. Empty when MyBatis-Plus
     * holds no table for the class.
     */
    public static Map<String, String> getTableFieldMap(Class<?> entityClass) {
        Map<String, String> map = new HashMap<>();
        TableInfo tableInfo = getTableInfo(entityClass);
        if (tableInfo == null) {
            return map;
        }
        for (TableFieldInfo field : tableInfo.getFieldList()) {
            map.put(field.getProperty(), field.getColumn());
        }
        if (tableInfo.getPrimaryFieldInfo() != null) {
            map.put(tableInfo.getPrimaryFieldInfo().getProperty(), tableInfo.getPrimaryFieldInfo().getColumn());
        }
        return map;
    }
}
