/*
 * Mutable, serializable holder for one master SQL string and, per key, a list of detail SQL
 * strings. Setters return the same instance so calls chain, and Lombok derives equality and string
 * form from both fields.
 */
package com.sybefen.erpdss.dbproxy.model.arg;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class AdaptSqlParams implements Serializable {
  private static final long serialVersionUID = -4302128004207205006L;

  @Getter
  private String masterSql;

  @Getter
  private Map<String, List<String>> detailSqlList = Collections.emptyMap();

  public AdaptSqlParams setMasterSql(String masterSql) {
    this.masterSql = masterSql;
    return this;
  }

  public AdaptSqlParams setDetailSqlList(Map<String, List<String>> detailSqlList) {
    this.detailSqlList = detailSqlList;
    return this;
  }
}
