/*
 * A paged query limited to a time window, answered from the sync_obj_record cache when
 * queryDataFromCache is set.
 */
package com.sybefen.erpdss.dbproxy.model.arg;

import cn.hutool.core.util.ObjectUtil;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class QueryByTimeFilterArg extends QueryPageArg {
  private static final long serialVersionUID = 2742193412730158733L;

  @Getter
  private Long startTime;

  @Getter
  private Long endTime;

  @Getter
  private Boolean queryDataFromCache = false;

  /**
   * A serialized copy, so the background cache thread can page through it while the request
   * object is left alone.
   */
  public QueryPageArg deepClonePageArg() {
    return ObjectUtil.cloneByStream(this);
  }

  public QueryByTimeFilterArg setStartTime(Long startTime) {
    this.startTime = startTime;
    return this;
  }

  public QueryByTimeFilterArg setEndTime(Long endTime) {
    this.endTime = endTime;
    return this;
  }

  public QueryByTimeFilterArg setQueryDataFromCache(Boolean queryDataFromCache) {
    this.queryDataFromCache = queryDataFromCache;
    return this;
  }
}
