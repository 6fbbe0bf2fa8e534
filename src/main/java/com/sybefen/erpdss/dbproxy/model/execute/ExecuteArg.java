/*
 * Describes one execution request: an ExecuteType, a reference id that defaults to __default__,
 * and a body map that Jackson fills through ExecuteArgBodyJsonDeserializer.
 * parseReferenceRelationMap scans the body for references and caches the resulting BeanPathPair
 * list in a volatile field, so later calls return the same list without parsing again.
 */
package com.sybefen.erpdss.dbproxy.model.execute;

import cn.hutool.core.lang.Dict;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.sybefen.erpdss.dbproxy.config.EnvProp;
import com.sybefen.erpdss.dbproxy.constant.ExecuteType;
import com.sybefen.erpdss.dbproxy.utils.ArgReferenceUtil;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@Data
@Accessors(chain = true)
public class ExecuteArg {

    private ExecuteType executeType;

    private String referenceId = "__default__";

    @JsonDeserialize(using = ExecuteArgBodyJsonDeserializer.class)
    private Dict body;

    /**
     * DBProxy解析Body里的引用：取值变量路径内容,cache
     */
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    private volatile List<BeanPathPair> parsedBeanPathPair;

    /**
     * The result is never null: when body is null the cached list is simply empty.
     */
    @Nonnull
    public List<BeanPathPair> parseReferenceRelationMap(){
        // double check,大部分场景都不会经过null==parsedBeanPathPair,因此直接上双检锁
        if (null == parsedBeanPathPair){
            // Locking on this with a second null check means the parse runs only once per
            // instance, even when several threads pass the first check together. The list is
            // filled before it is published, so no thread sees it half parsed.
            synchronized (this){
                if (null == parsedBeanPathPair){
                    List<BeanPathPair> parsed = new ArrayList<>();

                    // 有可能前端就啥都不传

                    if (null != body){
                        ArgReferenceUtil.parseReference(parsed, body, null, EnvProp.maxReferenceDepth);
                    }
                    parsedBeanPathPair = parsed;
                }
            }
        }

        return parsedBeanPathPair;
    }
}
