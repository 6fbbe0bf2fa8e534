/*
 * Turns SQL text with ${path} markers into SQL with ? placeholders and an ordered parameter list
 * read from a map by those paths. The rewrite of each distinct SQL string is kept in a shared LRU
 * cache of up to 1000 entries, so repeated calls only redo the path lookups.
 */
package com.sybefen.erpdss.dbproxy.model.execute;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;
import cn.hutool.core.bean.BeanPath;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ReUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class NamedSql extends BoundSql{

    private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{(.+?)}");
    private static final Cache<String, PathSql> pathSqlCache = CacheUtil.newLRUCache(1000);

    public NamedSql(String namedSql, Map<String, Object> paramMap) {
        parse(namedSql, paramMap);
    }

    /**
     * 将${path}替换为?，并按顺序从paramMap中取出对应参数
     */
    private void parse(String namedSql, Map<String, Object> paramMap) {
        // With no parameters the text is used unchanged, so any ${...} markers stay in the SQL.
        if (MapUtil.isEmpty(paramMap)){
            setSql(namedSql);
            return;
        }

        // Cached by SQL text alone; e.g. where id=${a.id} and n=${name} becomes where id=? and n=?
        // with paths a.id then name.
        PathSql pathSql = pathSqlCache.get(namedSql, () -> {
            List<BeanPath> getPaths = new ArrayList<>();
            String replacedSql = ReUtil.replaceAll(namedSql, VAR_PATTERN, matcher -> {
                String getPath = matcher.group(1);
                getPaths.add(BeanPath.create(getPath));
                return "?";
            });

            return new PathSql(replacedSql, getPaths);
        });

        this.setSql(pathSql.getSql());

        // Values are added in placeholder order, so the nth ? binds to the nth path.
        for (BeanPath getPath : pathSql.getGetPaths()) {
            this.addParam(getPath.get(paramMap));
        }
    }
}
