/*
 * The outcome of one ExecuteArg: its reference id and what the executor returned.
 */
package com.sybefen.erpdss.dbproxy.model.execute;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ExecuteResult {

    private String referenceId;

    private Object body;
}
