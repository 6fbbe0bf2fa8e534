/*
 * Holds paging values (offset, limit) and a start/end time window for one object API name, set
 * through chained setters. The static factory copies these five values from a
 * QueryByTimeFilterArg. Only toString is generated, so instances compare by identity.
 */
package com.sybefen.erpdss.dbproxy.model.arg;

import lombok.Getter;
import lombok.ToString;

@ToString
public class QueryFromCacheArg {

  @Getter
  private String objApiName;

  @Getter
  private Integer offset;

  @Getter
  private Integer limit;

  @Getter
  private Long startTime;

  @Getter
  private Long endTime;

  /**
   * Always returns a new instance. A null argument gives one with every field null; otherwise each
   * value is copied as the source getters return it, with no range or order checks.
   */
  public static QueryFromCacheArg fromBatchArg(QueryByTimeFilterArg arg) {
    QueryFromCacheArg queryArg = new QueryFromCacheArg();
    if (arg != null) {
      queryArg.setObjApiName(arg.getObjApiName());
      queryArg.setOffset(arg.getOffset());
      queryArg.setLimit(arg.getLimit());
      queryArg.setStartTime(arg.getStartTime());
      queryArg.setEndTime(arg.getEndTime());
    }
    return queryArg;
  }

  public QueryFromCacheArg setObjApiName(String objApiName) {
    this.objApiName = objApiName;
    return this;
  }

  public QueryFromCacheArg setOffset(Integer offset) {
    this.offset = offset;
    return this;
  }

  public QueryFromCacheArg setLimit(Integer limit) {
    this.limit = limit;
    return this;
  }

  public QueryFromCacheArg setStartTime(Long startTime) {
    this.startTime = startTime;
    return this;
  }

  public QueryFromCacheArg setEndTime(Long endTime) {
    this.endTime = endTime;
    return this;
  }
}
