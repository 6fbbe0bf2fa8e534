/*
 * A generic page of results: a total count next to the list of items, with setters that return the
 * same instance for chaining.
 */
package com.sybefen.erpdss.dbproxy.model.result;

import lombok.Getter;
import lombok.ToString;

import java.util.List;

@Getter
@ToString
public class ListResult<T> {

    private int totalNum;

    private List<T> dataList;

    public ListResult<T> setTotalNum(int totalNum) {
        this.totalNum = totalNum;
        return this;
    }

    public ListResult<T> setDataList(List<T> dataList) {
        this.dataList = dataList;
        return this;
    }

}
