package com.ly.mybatis.mapperservice.table;

import java.util.List;

/**
 * The fields of an entity's table: the mapped fields other than the key, the primary key and the
 * logic-delete field, each null when the table has none.
 */
public class TableInfo {
    private final List<TableFieldInfo> fieldList;
    private final TableFieldInfo primaryFieldInfo;
    private final TableFieldInfo logicDeleteFieldInfo;

    public TableInfo(List<TableFieldInfo> fieldList, TableFieldInfo primaryFieldInfo, TableFieldInfo logicDeleteFieldInfo) {
        this.fieldList = fieldList;
        this.primaryFieldInfo = primaryFieldInfo;
        this.logicDeleteFieldInfo = logicDeleteFieldInfo;
    }

    public List<TableFieldInfo> getFieldList() {
        return fieldList;
    }

    public TableFieldInfo getPrimaryFieldInfo() {
        return primaryFieldInfo;
    }

    public TableFieldInfo getLogicDeleteFieldInfo() {
        return logicDeleteFieldInfo;
    }
}
