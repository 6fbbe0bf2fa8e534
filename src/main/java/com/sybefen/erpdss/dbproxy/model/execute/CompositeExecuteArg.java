/*
 * Bundles a list of ExecuteArg entries with a transaction flag that defaults to true, and is
 * Serializable so the whole batch can be serialized as one object.
 */
package com.sybefen.erpdss.dbproxy.model.execute;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
@Accessors(chain = true)
public class CompositeExecuteArg implements Serializable {
    private static final long serialVersionUID = 6844558531121124695L;

    /**是否用事务*/
    private boolean tx = true;

    /**
     * Starts empty rather than null, so callers can add entries directly.
     */
    private List<ExecuteArg> args = new ArrayList<>();

    public CompositeExecuteArg(){ }
}
