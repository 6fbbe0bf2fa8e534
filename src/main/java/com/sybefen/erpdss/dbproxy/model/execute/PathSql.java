/*
 * Immutable result of rewriting named SQL: the ? form and the BeanPaths for its placeholders, in
 * order.
 */
package com.sybefen.erpdss.dbproxy.model.execute;

import cn.hutool.core.bean.BeanPath;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@AllArgsConstructor
@Data
public class PathSql {

    private final String sql;

    private final List<BeanPath> getPaths;

}
