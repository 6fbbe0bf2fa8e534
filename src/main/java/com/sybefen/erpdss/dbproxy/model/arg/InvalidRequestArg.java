/*
 * Carries an object API name, a raw-typed master field map and a string-to-string detail map. It
 * can be built empty and filled through chained setters, or filled in one call through the
 * all-arguments constructor, whose parameters follow field order.
 */
package com.sybefen.erpdss.dbproxy.model.arg;

import java.util.Collections;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class InvalidRequestArg {

    @Getter
    private String objAPIName;

    @Getter
    private Map masterFieldVal;

    /**
     * Empty immutable map only after the no-args constructor. The all-arguments constructor and
     * the setter replace it with the given value, null included.
     */
    @Getter
    private Map<String, String> detailFieldVals = Collections.emptyMap();

    public InvalidRequestArg setObjAPIName(String objAPIName) {
        this.objAPIName = objAPIName;
        return this;
    }

    public InvalidRequestArg setMasterFieldVal(Map masterFieldVal) {
        this.masterFieldVal = masterFieldVal;
        return this;
    }

    public InvalidRequestArg setDetailFieldVals(Map<String, String> detailFieldVals) {
        this.detailFieldVals = detailFieldVals;
        return this;
    }
}
