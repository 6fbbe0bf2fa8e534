/*
 * A QueryBySqlArg with paging: offset and limit, or only a row limit written into the SQL when
 * noOffset is set.
 */
package com.sybefen.erpdss.dbproxy.model.arg;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class QueryPageArg extends QueryBySqlArg {
  private static final long serialVersionUID = -2315926212400379815L;

  /**
   * Boxed Integers stay null when a request leaves offset or limit out.
   */
  @Getter
  private Integer offset;

  @Getter
  private Integer limit;

  @Getter
  private boolean noOffset;

  /**
   * Copies the master primary key, object API name and adapt SQL params from arg, then sets paging
   * through the chaining setters.
   */
  public static QueryPageArg fromSqlArg(QueryBySqlArg arg, int offset, int limit, boolean noOffset) {
    QueryPageArg pageArg = new QueryPageArg();
    pageArg.setMasterPrimaryKey(arg.getMasterPrimaryKey());
    pageArg.setObjApiName(arg.getObjApiName());
    pageArg.setAdaptSqlParams(arg.getAdaptSqlParams());
    return pageArg.setOffset(offset).setLimit(limit).setNoOffset(noOffset);
  }

  /**
   * Each setter returns this, which is what lets fromSqlArg chain them.
   */
  public QueryPageArg setOffset(Integer offset) {
    this.offset = offset;
    return this;
  }

  public QueryPageArg setLimit(Integer limit) {
    this.limit = limit;
    return this;
  }

  public QueryPageArg setNoOffset(boolean noOffset) {
    this.noOffset = noOffset;
    return this;
  }
}
