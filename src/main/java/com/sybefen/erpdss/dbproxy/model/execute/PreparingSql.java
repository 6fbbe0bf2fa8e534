/*
 * Holds SQL text with named ${...} markers plus the parameter map that fills them, and converts
 * the pair into a NamedSql; CloneSupport gives it clone().
 */
package com.sybefen.erpdss.dbproxy.model.execute;

import cn.hutool.core.clone.CloneSupport;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class PreparingSql extends CloneSupport<PreparingSql> {

    private String sql;

    private Map<String, Object> parameters;

    private LinkedHashMap<String, String> relationalQueryMap;

    public void putAllParameters(Map<String, Object> otherParameters) {
        // Created lazily as a HashMap; keys already present are overwritten by otherParameters.
        if (parameters == null){
            parameters = new HashMap<>();
        }

        parameters.putAll(otherParameters);
    }

    public NamedSql toNamedSql(){
        // A null parameter map is allowed and leaves the SQL as written; only a null sql is
        // rejected.
        if (sql == null){
            throw new IllegalStateException("sql is null");
        }

        return new NamedSql(sql, parameters);
    }
}
