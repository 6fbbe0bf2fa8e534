/*
 * Contract for writing and reading business objects through caller-supplied SQL. It covers
 * inserting and updating a master row with its detail rows, reading a batch by a time filter, and
 * reading one master record.
 */
package com.sybefen.erpdss.dbproxy.service;

import com.sybefen.erpdss.dbproxy.model.DssDataDto;
import com.sybefen.erpdss.dbproxy.model.arg.QueryBySqlArg;
import com.sybefen.erpdss.dbproxy.model.arg.QueryByTimeFilterArg;
import com.sybefen.erpdss.dbproxy.model.arg.SaveSqlArg;
import com.sybefen.erpdss.dbproxy.model.result.InsertDataResult;
import com.sybefen.erpdss.dbproxy.model.result.UpdateDataResult;

import java.util.List;

public interface AdaptProxyService {


    InsertDataResult insertData(SaveSqlArg requestArg);

    UpdateDataResult updateData(SaveSqlArg requestArg);

    List<DssDataDto> queryMasterBatch(QueryByTimeFilterArg requestArg);

    DssDataDto queryMasterById(QueryBySqlArg requestArg);

}
