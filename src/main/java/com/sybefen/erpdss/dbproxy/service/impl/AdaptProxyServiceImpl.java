/*
 * Runs caller-supplied SQL against the current database of the dynamic data source to save and
 * read master records with their detail rows. Each write runs in one transaction; the master
 * statement goes first so that its id can be bound into detail statements wherever '#pid' appears.
 * A read either pages the master SQL directly and fetches detail rows for each master row, or
 * reads JSON snapshots from the sync record table. When that table has nothing for a request, a
 * background job pages the source and stores MD5-checked snapshots, and objCacheStatus marks, per
 * object name, that such a job is running.
 */
package com.sybefen.erpdss.dbproxy.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.db.Page;
import cn.hutool.db.handler.HandleHelper;

import com.sybefen.erpdss.dbproxy.config.DynamicDataSource;
import com.sybefen.erpdss.dbproxy.dao.SyncObjRecordDao;
import com.sybefen.erpdss.dbproxy.entity.SyncObjRecord;
import com.sybefen.erpdss.dbproxy.exception.CommonException;
import com.sybefen.erpdss.dbproxy.exception.ExecutorException;
import com.sybefen.erpdss.dbproxy.model.DssDataDto;
import com.sybefen.erpdss.dbproxy.model.arg.QueryBySqlArg;
import com.sybefen.erpdss.dbproxy.model.arg.QueryByTimeFilterArg;
import com.sybefen.erpdss.dbproxy.model.arg.QueryFromCacheArg;
import com.sybefen.erpdss.dbproxy.model.arg.QueryPageArg;
import com.sybefen.erpdss.dbproxy.model.arg.SaveSqlArg;
import com.sybefen.erpdss.dbproxy.model.result.InsertDataResult;
import com.sybefen.erpdss.dbproxy.model.result.UpdateDataResult;
import com.sybefen.erpdss.dbproxy.service.AdaptProxyService;
import com.sybefen.erpdss.dbproxy.utils.JacksonUtil;
import com.sybefen.erpdss.dbproxy.utils.MD5Util;
import com.sybefen.erpdss.dbproxy.utils.SnowFlakeUtil;
import com.sybefen.erpdss.dbproxy.utils.ThreadUtil;
import com.sybefen.erpdss.dbproxy.utils.sql.SqlWrapperPool;
import com.google.common.base.Splitter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@Slf4j
public class AdaptProxyServiceImpl implements AdaptProxyService {

    /**
     * Keyed by object API name; true while a background caching job for that object runs. Request
     * threads set it and the pool thread clears it, so a concurrent map is used.
     */
    private final Map<String, Boolean> objCacheStatus = new ConcurrentHashMap<>();
    @Autowired
    private SyncObjRecordDao syncObjRecordDao;
    @Autowired
    private DynamicDataSource dataSource;

    /**
     * Any exception, checked or not, rolls back the whole save, so a failed detail statement also
     * undoes the master insert. The master is inserted first because each detail statement needs
     * its id.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public InsertDataResult insertData(SaveSqlArg requestArg) {
        String masterSql = requestArg.getAdaptSqlParams().getMasterSql();
        String masterIdSql = requestArg.getAdaptSqlParams().getMasterIdQuerySql();
        Db db = dataSource.getCurrentDb();
        String masterId = executeInsert(db, masterIdSql, masterSql);
        InsertDataResult result = new InsertDataResult().setMasterDataId(masterId);

        // 从表的插入
        Map<String, List<String>> detailDataSql = requestArg.getAdaptSqlParams().getDetailSqlList();
        // With no detail SQL, detailDataIds stays null rather than empty.
        if (!CollectionUtils.isEmpty(detailDataSql)) {

            LinkedHashMap<String, List<String>> detailIds = new LinkedHashMap<>();
            result.setDetailDataIds(detailIds);
            for (Map.Entry<String, List<String>> entry : detailDataSql.entrySet()) {

                List<String> ids = new ArrayList<>();
                List<String> sqlList = entry.getValue();

                // Id queries pair with detail statements by position: the i-th statement of an
                // entry uses the i-th id query under the same key, so both lists must share order
                // and length. A missing map or key leaves the query empty, which makes
                // executeInsert take the generated key.
                for (int i = 0; i < sqlList.size(); i++) {
                    String detailIdQuerySql = "";
                    if (requestArg.getAdaptSqlParams().getDetailIdQuerySql() != null) {
                        if (requestArg.getAdaptSqlParams().getDetailIdQuerySql().containsKey(entry.getKey())) {
                            // 对于直接insert语句，detailidquery 传空字符串
                            detailIdQuerySql = requestArg.getAdaptSqlParams().getDetailIdQuerySql().get(entry.getKey()).get(i);
                        }
                    }
                    String detailSql = sqlList.get(i);
                    // In both the id query and the insert, each '#pid' becomes a bind parameter
                    // set to masterId. The params are counted from the unreplaced SQL; for
                    // example, two '#pid' give two ? and the array [masterId, masterId].
                    String detailId = executeInsert(db, dealDetailSqlWithMasterId(detailIdQuerySql, masterId),
                            masterIdParams(detailIdQuerySql, masterId),
                            dealDetailSqlWithMasterId(detailSql, masterId),
                            masterIdParams(detailSql, masterId));
                    ids.add(detailId);
                }

                detailIds.put(entry.getKey(), ids);
            }
        }
        return result;
    }

    /**
     * 第一个参数为反查id的sql，第二个参数为插入sql；
     * 反查sql为空时执行插入并取自增主键，否则执行插入后用反查sql查询id
     */
    private static String executeInsert(Db db, String selectIdSql, String insertSql) {
        // Neither statement gets bind parameters on this path.
        return executeInsert(db, selectIdSql, new Object[0], insertSql, new Object[0]);
    }

    private static String executeInsert(Db db, String selectIdSql, Object[] selectIdParams, String insertSql, Object[] insertParams) {
        try {

            String masterId;
            if (StrUtil.isBlank(selectIdSql)) {
                Long key = db.executeForGeneratedKey(insertSql, insertParams);
                if (key == null) {
                    throw CommonException.error("数据插入后反查Id为空,请检查对应的数据库以及对应的表是否支持自增长的主键字段配置");
                }
                masterId = String.valueOf(key);
            } else {
                // Otherwise the insert must touch at least one row, and then the id query must
                // return a value. Either failure throws, which rolls back the calling transaction.
                int execute = db.execute(insertSql, insertParams);
                if (execute <= 0) {
                    log.info("executeWithConvertedParameters insertSql:{},selectIdSql:{}", insertSql, selectIdSql);
                    throw CommonException.error(String.format("数据插入异常,异常sql:%s", insertSql));
                }
                masterId = db.queryString(selectIdSql, selectIdParams);
                if (masterId == null) {
                    throw CommonException.error(String.format("数据插入后反查Id为空,请检查配置,异常查询sql:%s", selectIdSql));
                }
            }
            return masterId;
        } catch (SQLException e) {
            throw ExecutorException.wrap(e);
        }
    }

    /**
     * Unlike executeInsert, zero affected rows is only logged as a warning, so an update that
     * matches nothing does not fail the save.
     */
    private static void executeUpdate(Db db, String updateSql) {
        try {
            int execute = db.execute(updateSql);
            if (execute <= 0) {
                log.warn("executeWithConvertedParameters update not effect,update rows is 0, updateSql:{}", updateSql);
            }
        } catch (SQLException e) {
            throw ExecutorException.wrap(e);
        }
    }

    /**
     * The master SQL runs as an update and masterDataId is never set, so the result carries only
     * detail ids. Any exception rolls back every statement of the call.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public UpdateDataResult updateData(SaveSqlArg requestArg) {

        UpdateDataResult result = new UpdateDataResult();

        String masterSql = requestArg.getAdaptSqlParams().getMasterSql();
        Db db = dataSource.getCurrentDb();
        executeUpdate(db, masterSql);

        // 从表的更新
        Map<String, List<String>> detailDataSql = requestArg.getAdaptSqlParams().getDetailSqlList();
        if (!CollectionUtils.isEmpty(detailDataSql)) {

            LinkedHashMap<String, List<String>> detailIds = new LinkedHashMap<>();
            result.setDetailDataIds(detailIds);
            for (Map.Entry<String, List<String>> entry : detailDataSql.entrySet()) {

                List<String> ids = new ArrayList<>();
                List<String> sqlList = entry.getValue();

                for (int i = 0; i < sqlList.size(); i++) {
                    String detailSql = sqlList.get(i);
                    // A detail statement counts as an insert only if, trimmed and lower-cased, it
                    // starts with "insert " including the space. Anything else goes through
                    // executeUpdate.
                    if (detailSql.toLowerCase().trim().startsWith("insert ")) {
                        String detailIdQuerySql = "";
                        if (requestArg.getAdaptSqlParams().getDetailIdQuerySql() != null) {
                            if (requestArg.getAdaptSqlParams().getDetailIdQuerySql().containsKey(entry.getKey())) {
                                // 对于直接insert语句，detailidquery 传空字符串
                                detailIdQuerySql = requestArg.getAdaptSqlParams().getDetailIdQuerySql().get(entry.getKey()).get(i);
                            }
                        }
                        // The id query is still picked by position i in the whole statement list,
                        // not by position among the inserts only.
                        String detailId = executeInsert(db, detailIdQuerySql, detailSql);
                        ids.add(detailId);
                    } else {
                        executeUpdate(db, detailSql);
                    }
                }

                // ids holds only the ids of inserted rows, so its positions don't match sqlList
                // when updates are mixed in. For [update, insert, update] it has one element, and
                // an entry of only updates gets an empty list.
                detailIds.put(entry.getKey(), ids);
            }
        }
        return result;
    }

    // 将明细sql中的'#pid'替换为主数据id的参数占位符
    private String dealDetailSqlWithMasterId(String detailSql, String masterId) {

        log.info("dealDetailSqlWithMasterId,masterId={},detailSql={}", masterId, detailSql);
        // Null or empty SQL comes back unchanged, so an unset id query stays blank and
        // executeInsert uses the generated key.
        if (StringUtils.isEmpty(detailSql)) {
            return detailSql;
        }

        // Replacing the quoted token with ? turns it into a bind parameter, so the id is bound
        // rather than written into the SQL text.
        String newDetailSql = detailSql.replace("'#pid'", "?");
        log.info("dealDetailSqlWithMasterId,masterId={},newDetailSql={}", masterId, newDetailSql);
        return newDetailSql;

    }

    // 明细sql中每个'#pid'对应一个主数据id参数
    private static Object[] masterIdParams(String detailSql, String masterId) {
        // One slot per '#pid', each holding masterId, to match the ? marks from
        // dealDetailSqlWithMasterId. An empty SQL counts zero and gives an empty array.
        Object[] params = new Object[StrUtil.count(detailSql, "'#pid'")];
        Arrays.fill(params, masterId);
        return params;
    }

    /**
     * Stores a JSON snapshot of one record, keyed by object name and by the keyField value in its
     * master fields. The MD5 of the JSON decides whether anything is written, and exceptions are
     * only logged, so one bad row does not stop the caching loop.
     */
    public void saveRecord(String objApiName, String keyField, DssDataDto dssDataDto) {

        try {
            String dataId = String.valueOf(dssDataDto.getMasterFieldVal().get(keyField));
            String jsonData = JacksonUtil.obj2String(dssDataDto);
            String md5 = MD5Util.getMD5(jsonData);
            SyncObjRecord syncObjRecord = this.syncObjRecordDao.get(objApiName, dataId);
            // The digest equals the stored one, so the data is unchanged and nothing is written.
            if (syncObjRecord != null && md5.equals(syncObjRecord.getMdStr())) {
                return;
            }
            if (syncObjRecord != null) {
                // Changed data overwrites body, digest and update time in place; a zero update
                // count is only logged.
                syncObjRecord.setMdStr(md5);
                syncObjRecord.setDataBody(jsonData);
                syncObjRecord.setUpdateTime(System.currentTimeMillis());
                int update = this.syncObjRecordDao.updateData(syncObjRecord);
                if (update == 0) {
                    log.error("更新失败：data:{},md:{}", JacksonUtil.obj2String(dssDataDto), md5);
                }
            } else {
                syncObjRecord = new SyncObjRecord();
                // A new record gets a snowflake id and version 1, with create and update time set
                // to now.
                syncObjRecord.setId(SnowFlakeUtil.snowflakeId());
                syncObjRecord.setMdStr(md5);
                syncObjRecord.setObjName(objApiName);
                syncObjRecord.setDataId(dataId);
                syncObjRecord.setDataBody(jsonData);
                syncObjRecord.setCreateTime(System.currentTimeMillis());
                syncObjRecord.setUpdateTime(System.currentTimeMillis());
                syncObjRecord.setVersion(1);
                int i = this.syncObjRecordDao.insertData(syncObjRecord);
                if (i == 0)
                    log.error("新增失败：data:{},md:{}", JacksonUtil.obj2String(dssDataDto), md5);
            }
        } catch (Exception e) {
            log.error("保存数据失败:", e);
        }
    }

    /**
     * Cache read for a batch query. While a caching job for the object runs, it returns an empty
     * list at once instead of reading a half-filled cache.
     */
    private List<DssDataDto> queryDataFromCache(QueryByTimeFilterArg requestArg) {

        if (this.objCacheStatus.getOrDefault(requestArg.getObjApiName(), false)) {
            return Collections.emptyList();
        }
        List<DssDataDto> dssDataDtos = this.listFromCache(QueryFromCacheArg.fromBatchArg(requestArg));
        // The flag is set here already, so of two requests that find the cache empty together
        // only the one that set it starts the caching job.
        if (CollectionUtils.isEmpty(dssDataDtos) && !Boolean.TRUE.equals(this.objCacheStatus.put(requestArg.getObjApiName(), true))) {
            // The job moves offset and limit on the arg it pages with, so it gets the one from
            // deepClonePageArg instead of requestArg. Meanwhile the request returns its empty
            // list.
            QueryPageArg queryPageArg = requestArg.deepClonePageArg();
            ThreadUtil.execute(() -> {
                queryAndCache(queryPageArg);
            });
        }
        return dssDataDtos;

    }

    /**
     * Fills the cache for one object by reading pages of 1000 from offset 0 until a page comes
     * back empty, at most 100000 pages. With offset paging, 2500 rows give 1000, 1000 and 500 at
     * offsets 0, 1000 and 2000, and the empty page at 3000 ends it. The finally block clears the
     * flag even on error, so a later empty-cache request can start a new job.
     */
    private void queryAndCache(QueryPageArg queryPageArg) {

        String objApiName = queryPageArg.getObjApiName();
        try {

            queryPageArg.setOffset(0);
            queryPageArg.setLimit(1000);
            for (int i = 0; i < 100000; i++) {
                List<DssDataDto> dssDataDtos = this.queryDataDirect(queryPageArg);
                if (dssDataDtos.isEmpty()) {
                    break;
                }
                dssDataDtos.forEach(v -> {
                    this.saveRecord(objApiName, queryPageArg.getMasterPrimaryKey(), v);
                });
                queryPageArg.setOffset(queryPageArg.getOffset() + queryPageArg.getLimit());

                log.info("cacheObjData ,{},{},{}", objApiName, queryPageArg.getLimit(), queryPageArg.getOffset());
            }
        } catch (Exception e) {
            log.error("cacheObjData error", e);
        } finally {
            this.objCacheStatus.put(objApiName, false);
        }
    }

    /**
     * Reads one page, by offset and limit, of stored snapshots for the object, filtered by the
     * request's start and end time, and parses each JSON body back into a DssDataDto.
     */
    private List<DssDataDto> listFromCache(QueryFromCacheArg requestArg) {

        Integer offset = requestArg.getOffset();
        Integer limit = requestArg.getLimit();

        List<SyncObjRecord> syncObjRecords = this.syncObjRecordDao.listByTime(requestArg.getObjApiName(), requestArg.getStartTime(), requestArg.getEndTime(), offset, limit);
        List<DssDataDto> dssDataDtos = new ArrayList<>();
        for (SyncObjRecord syncObjRecord : syncObjRecords) {
            DssDataDto dssDataDto = JacksonUtil.string2Obj(syncObjRecord.getDataBody(), DssDataDto.class);
            dssDataDtos.add(dssDataDto);
        }
        return dssDataDtos;

    }

    /**
     * Reads master rows from one or more ';'-separated master statements, then, for each master
     * row, runs the first query of every detail entry with the row's id bound for '#pid'. A null
     * limit means 10000 and a null offset means 0.
     */
    private List<DssDataDto> queryDataDirect(QueryPageArg requestArg) {
        try {
            log.info("queryDataDirect,requestArg={}", requestArg);
            int limit = ObjUtil.defaultIfNull(requestArg.getLimit(), 10000);
            int offset = ObjUtil.defaultIfNull(requestArg.getOffset(), 0);

            List<DssDataDto> resultDatas = new ArrayList<>();

            //主表数据查询
            String[] sqls = requestArg.getAdaptSqlParams().getMasterSql().split(";");
            List<Map<String, Object>> masterDataList = new ArrayList<>();

            boolean noOffset = requestArg.isNoOffset();
            Db db = dataSource.getCurrentDb();
            // Each statement is paged at the same position, from the limit asked for, and gives
            // at most the rows still wanted.
            int pageSize = limit;
            for (String sql : sqls) {
                List<Entity> entities;
                if (noOffset) {
                    // With noOffset, offset is not used; the statement is wrapped with the
                    // remaining limit.
                    sql = SqlWrapperPool.get().wrapLimit(sql, limit);
                    entities = db.query(sql);
                } else {
                    // Integer division rounds the offset down to a page start, so offset 1500 with
                    // limit 1000 reads page 1. pageSize keeps the first limit while limit shrinks,
                    // and CollUtil.sub cuts each page to the rows still wanted: if the first
                    // statement gives 600 of 1000, the second page is cut to 400 and the loop
                    // ends.
                    int pageNum = offset / pageSize;
                    entities = CollUtil.sub(db.page(sql, Page.of(pageNum, pageSize), rs -> HandleHelper.handleRs(rs, new ArrayList<>())), 0, limit);
                }
                masterDataList.addAll(entities);
                limit = limit - entities.size();
                if (limit <= 0) {
                    break;
                }
            }

            // With no master rows, the empty list returns before any detail query runs.
            if (CollectionUtils.isEmpty(masterDataList)) {
                return resultDatas;
            }

            boolean queryDetailFlag = !CollectionUtils.isEmpty(requestArg.getAdaptSqlParams().getDetailSqlList());

            for (Map<String, Object> masterData : masterDataList) {

                log.info("queryDataDirect,masterData={}", masterData);
                DssDataDto dssDataDto = new DssDataDto();
                dssDataDto.setObjAPIName(requestArg.getObjApiName());
                dssDataDto.setMasterFieldVal(masterData);

                Map<String, List<Map<String, Object>>> details = new HashMap<>();

                if (queryDetailFlag) {
                    // 按每条主数据逐个反查明细数据
                    for (Map.Entry<String, List<String>> entry : requestArg.getAdaptSqlParams().getDetailSqlList().entrySet()) {
                        // Only the first SQL of each detail entry is used as its query.
                        String detailQuerySql = entry.getValue().get(0);

                        Object masterIdData = masterData.get(requestArg.getMasterPrimaryKey());
                        // If the key is qualified, such as "t.id", and the row has no such column,
                        // the part after the first dot is tried: "t.id" looks up "id", and "a.b.c"
                        // looks up "b".
                        if (masterIdData == null && org.apache.commons.lang3.StringUtils.containsIgnoreCase(requestArg.getMasterPrimaryKey(), ".")) {
                            List<String> items = Splitter.on(".").splitToList(requestArg.getMasterPrimaryKey());
                            log.info("queryDataDirect,masterPrimaryKey={},items={}", requestArg.getMasterPrimaryKey(), items);
                            if (!CollectionUtils.isEmpty(items) && items.size() > 1) {
                                masterIdData = masterData.get(items.get(1));
                            }
                        }
                        log.info("queryDataDirect,masterIdData={}", masterIdData);
                        // A key found in neither form becomes the string "null", which is then
                        // bound for each '#pid'.
                        String masterIdValue = String.valueOf(masterIdData);
                        // Params are counted before the tokens are replaced, because the replaced
                        // SQL has no '#pid' left to count.
                        Object[] detailParams = masterIdParams(detailQuerySql, masterIdValue);
                        detailQuerySql = dealDetailSqlWithMasterId(detailQuerySql, masterIdValue);
                        List<Entity> detailEntities = db.query(detailQuerySql, detailParams);
                        // Each row is copied into a LinkedHashMap, which keeps its column order.
                        List<Map<String, Object>> detailDatas = detailEntities.stream().map(v -> new LinkedHashMap<String, Object>(v)).collect(Collectors.toList());
                        details.put(entry.getKey(), detailDatas);
                    }
                }

                // Each detail key gets a list, possibly empty; with no detail SQL the map is
                // empty, not null.
                dssDataDto.setDetailFieldVals(details);
                resultDatas.add(dssDataDto);
            }

            return resultDatas;
        } catch (SQLException e) {
            throw ExecutorException.wrap(e);
        }
    }

    @Override
    public List<DssDataDto> queryMasterBatch(QueryByTimeFilterArg requestArg) {
        // The flag on the argument chooses between stored snapshots and a direct read of the
        // source.
        if (requestArg.getQueryDataFromCache())
            return this.queryDataFromCache(requestArg);
        return this.queryDataDirect(requestArg);
    }

    @Override
    public DssDataDto queryMasterById(QueryBySqlArg requestArg) {
        // Exactly one record must come back: none throws CommonException, and more than one throws
        // too.
        QueryPageArg queryPageArg = QueryPageArg.fromSqlArg(requestArg, 0, 1, true);
        List<DssDataDto> dssDataDtos = this.queryDataDirect(queryPageArg);
        if (CollectionUtils.isEmpty(dssDataDtos)) {
            throw CommonException.error("数据不存在");
        }
        if (dssDataDtos.size() > 1) {
            throw CommonException.error("查到多个数据，请检查");
        }
        return dssDataDtos.get(0);
    }

}
