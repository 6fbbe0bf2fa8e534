/*
 * Reads and writes sync_obj_record rows through whichever database DynamicDataSource currently
 * selects, using Hutool's Db API. Each method asks for the current Db on every call, so the target
 * database is the one the data source points at when the call is made. A row is looked up by
 * obj_name plus data_id and updated by obj_name plus id, and updates change only the body, the
 * md_str column and the update time.
 */
package com.sybefen.erpdss.dbproxy.dao;

import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.db.Page;
import cn.hutool.db.handler.HandleHelper;

import com.sybefen.erpdss.dbproxy.config.DynamicDataSource;
import com.sybefen.erpdss.dbproxy.entity.SyncObjRecord;
import com.sybefen.erpdss.dbproxy.exception.ExecutorException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SyncObjRecordDao {
    @Autowired
    private DynamicDataSource dataSource;

    private final String tableName = "sync_obj_record";

    @SneakyThrows
    public SyncObjRecord get(String objApiName, String id) {
        Db db = dataSource.getCurrentDb();
        Entity where = Entity.create(tableName);
        where.set("obj_name",objApiName);
        where.set("data_id",id);
        Entity entity = db.get(where);
        return entity == null ? null : entity.toBean(SyncObjRecord.class);
    }

    @SneakyThrows
    public int updateData(SyncObjRecord record) {
        Db db = dataSource.getCurrentDb();
        // The where clause matches on both obj_name and id, so a record with the same id under
        // another object name is left untouched.
        Entity where = Entity.create(tableName)
                .set("obj_name", record.getObjName())
                .set("id", record.getId());
        Entity update = Entity.create(tableName)
                .set("data_body", record.getDataBody())
                .set("md_str", record.getMdStr())
                .set("update_time", record.getUpdateTime());
        return db.update(update, where);
    }

    @SneakyThrows
    public int insertData(SyncObjRecord record) {
        Db db = dataSource.getCurrentDb();
        // parseWithUnderlineCase maps camelCase bean fields to snake_case columns, for example
        // dataBody becomes data_body, which matches the column names updateData writes.
        return db.insert(Entity.parseWithUnderlineCase(record).setTableName(tableName));
    }

    public List<SyncObjRecord> listByTime(String objApiName, Long start, Long end, int offset, int limit) {
        Db db = dataSource.getCurrentDb();
        // Both time bounds are inclusive, and the three placeholders are bound in order to
        // objApiName, start and end.
        String sql = "select * from " + tableName + " where obj_name=? and update_time >= ? and update_time <= ?";
        // Integer division turns the offset into a page number. For example, offset 45 with limit
        // 20 gives page 2, which under Hutool's default zero-based numbering is rows 40 to 59. An
        // offset that is not a multiple of limit is rounded down to the page start, and a limit of
        // 0 throws ArithmeticException.
        int pageNum = offset / limit;
        try {
            return db.page(sql, Page.of(pageNum, limit),
                    rs -> HandleHelper.handleRsToBeanList(rs, new ArrayList<SyncObjRecord>(), SyncObjRecord.class), objApiName,start,end);
        } catch (SQLException e) {
            // Thrown as is, a checked SQLException would leave the @Repository proxy as an
            // UndeclaredThrowableException without a message.
            throw ExecutorException.wrap(e);
        }
    }
}
