/*
 * One record of an object: the master row's field values and, per detail name, the detail rows.
 * It is also the JSON body stored in sync_obj_record.
 */
package com.sybefen.erpdss.dbproxy.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class DssDataDto {

    private String objAPIName;

    private Map<String, Object> masterFieldVal;

    private Map<String, List<Map<String, Object>>> detailFieldVals;
}
