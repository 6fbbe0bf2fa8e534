/*
 * Serializable request that wraps a single SaveAdaptSqlParams, set through a chained setter.
 * Equality and toString follow the nested params' content, including their inherited fields.
 */
package com.sybefen.erpdss.dbproxy.model.arg;

import java.io.Serializable;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class SaveSqlArg implements Serializable {
  private static final long serialVersionUID = 5607260966605010367L;

  @Getter
  private SaveAdaptSqlParams adaptSqlParams;

  public SaveSqlArg setAdaptSqlParams(SaveAdaptSqlParams adaptSqlParams) {
    this.adaptSqlParams = adaptSqlParams;
    return this;
  }
}
