/*
 * Finds the cross-step references in a request body. It walks nested Maps, Lists and arrays down
 * to a depth limit and looks for string values of the exact form "#{expr}". For each one it
 * records a BeanPathPair of the path where the string sits and the BeanPath of expr. BeanPath
 * objects are cached per expression, so a repeated expression reuses one instance.
 */
package com.sybefen.erpdss.dbproxy.utils;

import cn.hutool.core.bean.BeanPath;
import cn.hutool.core.lang.SimpleCache;
import cn.hutool.core.util.ReUtil;

import com.sybefen.erpdss.dbproxy.model.execute.BeanPathPair;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public final class ArgReferenceUtil {

    /**
     * Matches only a whole string: "#{a.id}" yields group "a.id", while "x #{a.id}" does not
     * match.
     */
    private static final Pattern VAR_PATTERN = Pattern.compile("^#\\{(.+?)}$");
    /**
     * Shared by all callers; entries are never removed in the shown code.
     */
    private static SimpleCache<String, BeanPath> beanPathSimpleCache = new SimpleCache<>();

    private ArgReferenceUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * 获取或创建BeanPath 对象
     *
     * @param expression 表达式
     * @return BeanPath
     */
    public static BeanPath getOrCreateBeanPath(String expression) {
        // Uses the key "beanPath" plus the expression, and builds the BeanPath only on a cache
        // miss.
        return beanPathSimpleCache.get("beanPath" + expression, () -> BeanPath.create(expression));
    }

    /**
     * 找到所有参照关系
     *
     * @param referenceExpressions 收集找到的参照关系
     * @param object               需要解析的 body 对象，可以是 Map ，可以是 List 也可以是单个的字符/数字。
     * @param setExpression        body 对象对应的设置值表达式
     * @param remainDepth          剩余的递归深度，小于0时停止解析
     */
    public static void parseReference(List<BeanPathPair> referenceExpressions,
                                      Object object,
                                      String setExpression,
                                      int remainDepth) {
        // Each nesting level lowers the depth by one. With remainDepth 1, the string in
        // {k:{j:"#{a}"}} is reached at -1 and skipped.
        if (remainDepth < 0) {
            return;
        }
        // 字符串，直接判断是否满足
        if (object instanceof CharSequence) {
            String getExpression = matchAndGetExpression((CharSequence) object);
            if (getExpression != null) {
                // Each pair holds the path where the value is set (where the string was found) and
                // the path where the value is read (the expression inside #{}).
                referenceExpressions.add(BeanPathPair.of(getOrCreateBeanPath(setExpression), getOrCreateBeanPath(getExpression)));
            }
        }
        // Map，递归遍历
        if (object instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                String nextSetExpression = extraMapPath(setExpression, key);
                // Example: under "body", key "name" gives the set path "body.name"; with no parent
                // it is just "name".
                parseReference(referenceExpressions, value, nextSetExpression, remainDepth - 1);
            }
        }
        // List 递归遍历
        if (object instanceof List) {
            List<?> list = (List<?>) object;
            for (int i = 0; i < list.size(); i++) {
                String nextSetExpression = extraArrayPath(setExpression, i);
                // Example: parent "items", index 2 gives "items[2]"; with a null parent it is
                // "[2]".
                parseReference(referenceExpressions, list.get(i), nextSetExpression, remainDepth - 1);
            }
        }
        // array 也可能是数组
        if (object instanceof Object[]) {
            Object[] objects = (Object[]) object;
            for (int i = 0; i < objects.length; i++) {
                String nextSetExpression = extraArrayPath(setExpression, i);
                parseReference(referenceExpressions, objects[i], nextSetExpression, remainDepth - 1);
            }
        }
        // 其他对象暂不支持。
    }

    @Nonnull
    private static String extraMapPath(String parent, Object key) {
        return parent == null ? String.valueOf(key) : parent + "." + key;
    }

    @Nonnull
    private static String extraArrayPath(String parent, int i) {
        return (parent == null ? "" : parent) + "[" + i + "]";
    }

    private static String matchAndGetExpression(CharSequence value) {
        // Returns group 1 of the pattern, or null when the value does not match.
        return ReUtil.get(VAR_PATTERN, value, 1);
    }

}
