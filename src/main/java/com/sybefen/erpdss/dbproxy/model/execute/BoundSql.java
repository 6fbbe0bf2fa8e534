/*
 * SQL with ? placeholders and the values bound to them, in placeholder order.
 */
package com.sybefen.erpdss.dbproxy.model.execute;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BoundSql {

    private String sql;

    private final List<Object> params = new ArrayList<>();

    public void addParam(Object param) {
        params.add(param);
    }

    public Object[] getParamArray() {
        return params.toArray();
    }
}
