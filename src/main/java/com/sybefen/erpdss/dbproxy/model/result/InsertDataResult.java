/*
 * Result of a save: the id of the inserted master row plus, per detail key, the ids of its detail
 * rows in insert order. Setters return this so calls can be chained.
 */
package com.sybefen.erpdss.dbproxy.model.result;

import lombok.Getter;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;

@Getter
@ToString
public class InsertDataResult {

    /**
     * 主对象数据id
     */
    private String masterDataId;

    /**
     * 子对象数据id, 子对象，数据id按照添加顺序排序
     */
    private LinkedHashMap<String, List<String>> detailDataIds;

    public InsertDataResult setMasterDataId(String masterDataId) {
        this.masterDataId = masterDataId;
        return this;
    }

    public InsertDataResult setDetailDataIds(LinkedHashMap<String, List<String>> detailDataIds) {
        this.detailDataIds = detailDataIds;
        return this;
    }

}
