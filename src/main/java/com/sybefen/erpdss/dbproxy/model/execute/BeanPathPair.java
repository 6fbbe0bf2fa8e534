/*
 * Pairs a destination hutool BeanPath with a source BeanPath; Lombok gives getters, chained
 * setters and equals, and the private constructor leaves of as the only factory.
 */
package com.sybefen.erpdss.dbproxy.model.execute;

import cn.hutool.core.bean.BeanPath;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class BeanPathPair {
    private BeanPath destPath;

    private BeanPath sourcePath;

    /**
     * Destination comes first, matching the field order of the private constructor.
     */
    public static BeanPathPair of(BeanPath destPath, BeanPath sourcePath){
        return new BeanPathPair(destPath, sourcePath);
    }
}
