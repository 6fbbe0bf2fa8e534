/*
 * Extends AdaptSqlParams with a master ID-query SQL string and a keyed map of detail ID-query SQL
 * lists. Inherited setters return the parent type, so in a chain they must come after this class's
 * two setters or need a cast.
 */
package com.sybefen.erpdss.dbproxy.model.arg;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SaveAdaptSqlParams extends AdaptSqlParams implements Serializable {
  private static final long serialVersionUID = -4302128004207205006L;

  @Getter
  private String masterIdQuerySql;

  /**
   * Unlike the inherited detail map, this has no default and stays null until set.
   */
  @Getter
  private Map<String, List<String>> detailIdQuerySql;

  public SaveAdaptSqlParams setMasterIdQuerySql(String masterIdQuerySql) {
    this.masterIdQuerySql = masterIdQuerySql;
    return this;
  }

  public SaveAdaptSqlParams setDetailIdQuerySql(Map<String, List<String>> detailIdQuerySql) {
    this.detailIdQuerySql = detailIdQuerySql;
    return this;
  }
}
