/*
 * Bundles a master primary key, an object API name and an AdaptSqlParams into one serializable
 * request, filled through chained setters. Lombok equality compares all three, so the nested SQL
 * params compare by their own content.
 */
package com.sybefen.erpdss.dbproxy.model.arg;

import java.io.Serializable;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class QueryBySqlArg implements Serializable {
  private static final long serialVersionUID = 5607260966605010367L;

  @Getter
  private String masterPrimaryKey;

  @Getter
  private String objApiName;

  /**
   * Null until set, and nothing here supplies a default for it.
   */
  @Getter
  private AdaptSqlParams adaptSqlParams;

  public QueryBySqlArg setMasterPrimaryKey(String masterPrimaryKey) {
    this.masterPrimaryKey = masterPrimaryKey;
    return this;
  }

  public QueryBySqlArg setObjApiName(String objApiName) {
    this.objApiName = objApiName;
    return this;
  }

  public QueryBySqlArg setAdaptSqlParams(AdaptSqlParams adaptSqlParams) {
    this.adaptSqlParams = adaptSqlParams;
    return this;
  }
}
