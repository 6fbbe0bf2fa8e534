/*
 * One row of sync_obj_record: the cached JSON body of an object's record, keyed by object name and
 * data id, with its MD5 so that an unchanged record is not written again.
 */
package com.sybefen.erpdss.dbproxy.entity;

import lombok.Data;

@Data
public class SyncObjRecord {

    private Long id;

    private String objName;

    private String mdStr;

    private String dataId;

    private String dataBody;

    private Long createTime;

    private Long updateTime;

    private Integer version;
}
