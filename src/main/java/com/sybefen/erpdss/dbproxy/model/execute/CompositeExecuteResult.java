/*
 * An ArrayList of ExecuteResult with a fixed serialVersionUID and no behavior of its own.
 */
package com.sybefen.erpdss.dbproxy.model.execute;

import java.util.ArrayList;

public class CompositeExecuteResult extends ArrayList<ExecuteResult> {
    private static final long serialVersionUID = 1725321813971053547L;
}
