/*
 * Exercises the create, update, queryMasterById and queryMasterBatch endpoints end to end against
 * H2 tables that every test recreates. Requests carry a master statement plus detail statements
 * keyed by detail name, and the tests show that '#pid' in a detail statement takes the master
 * row's id. Results come back as the Result map, unwrapped by data() on success or read through
 * errMsg on failure. The cache test polls, because sync_obj_record is filled in the background
 * after the first cached query.
 */
package com.sybefen.erpdss.dbproxy;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.lang.Dict;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdaptProxyTest extends ApplicationTestBase {

    /**
     * The single detail "lines" reads each order's lines through '#pid', so a master row only sees
     * the lines inserted with its own id.
     */
    private static final Dict LINES_BY_ORDER = Dict.of("lines", Collections.singletonList("select sku from adapt_line where order_id = '#pid'"));

    @BeforeEach
    void createTables() {
        // Dropping first gives each test empty tables with ids starting again. sync_obj_record
        // mirrors the entity's columns, and its unique (obj_name, data_id) index is what keeps one
        // cached record per data id.
        sql("drop table if exists adapt_order", "drop table if exists adapt_line", "drop table if exists sync_obj_record",
                "create table adapt_order (id bigint auto_increment primary key, name varchar(50))",
                "create table adapt_line (id bigint auto_increment primary key, order_id bigint, sku varchar(50))",
                "create table sync_obj_record (id bigint not null primary key, obj_name varchar(255) not null, md_str varchar(255) not null, "
                        + "data_id varchar(255) not null, data_body text not null, version int not null, "
                        + "create_time bigint not null, update_time bigint not null)",
                "create unique index sync_obj_record_obj_name_idx on sync_obj_record (obj_name, data_id)");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    /**
     * Unwraps a successful create; tryCreate returns the raw Result so error tests can read
     * errMsg.
     */
    private Map<String, Object> create(String name, String masterIdQuerySql, String... skus) {
        return data(tryCreate(name, masterIdQuerySql, skus));
    }

    private Map<String, Object> tryCreate(String name, String masterIdQuerySql, String... skus) {
        List<String> lines = Arrays.asList(skus);
        // Arrays.asList is fixed-size, but replaceAll sets elements in place, so it is allowed;
        // each sku becomes an insert bound to '#pid'.
        lines.replaceAll(sku -> "insert into adapt_line (order_id, sku) values ('#pid', '" + sku + "')");
        return post("create", Dict.of("adaptSqlParams", Dict.of("masterSql", "insert into adapt_order (name) values ('" + name + "')",
                "masterIdQuerySql", masterIdQuerySql, "detailSqlList", Dict.of("lines", lines))));
    }

    private Map<String, Object> queryById(Object id) {
        return post("queryMasterById", Dict.of("objApiName", "order", "masterPrimaryKey", "id",
                "adaptSqlParams", Dict.of("masterSql", "select * from adapt_order where id = " + id, "detailSqlList", LINES_BY_ORDER)));
    }

    /**
     * endTime is Long.MAX_VALUE, so only startTime narrows the cached window.
     */
    private Map<String, Object> batch(int offset, int limit, boolean fromCache, long startTime) {
        return post("queryMasterBatch", Dict.of("objApiName", "order", "masterPrimaryKey", "id",
                "adaptSqlParams", Dict.of("masterSql", "select * from adapt_order order by id", "detailSqlList", LINES_BY_ORDER),
                "offset", offset, "limit", limit, "queryDataFromCache", fromCache, "startTime", startTime, "endTime", Long.MAX_VALUE));
    }

    @Test
    void createInsertsMasterThenDetailsBoundToItsId() {
        Map<String, Object> created = create("first", "", "A", "B");
        // With "select max(id) from adapt_order" the id comes from that query, and the check below
        // expects it to be the first order's id plus one, the same id the empty masterIdQuerySql
        // produced.
        Map<String, Object> byIdQuery = create("second", "select max(id) from adapt_order");

        assertThat(map(created.get("detailDataIds"))).containsOnlyKeys("lines");
        // masterDataId comes back as a string, so it is parsed before adding one.
        assertThat(byIdQuery.get("masterDataId")).isEqualTo(String.valueOf(Long.parseLong((String) created.get("masterDataId")) + 1));
        Map<String, Object> found = data(queryById(created.get("masterDataId")));
        assertThat(map(found.get("masterFieldVal"))).containsEntry("name", "first");
        assertThat(map(found.get("detailFieldVals"))).containsEntry("lines", Arrays.asList(Dict.of("sku", "A"), Dict.of("sku", "B")));
    }

    @Test
    void updateRunsMasterSqlAndInsertsOrUpdatesDetails() {
        Object id = create("old", "", "A").get("masterDataId");
        Map<String, Object> updated = data(post("update", Dict.of("adaptSqlParams", Dict.of(
                "masterSql", "update adapt_order set name = 'new' where id = " + id,
                "detailSqlList", Dict.of("lines", Arrays.asList("update adapt_line set sku = 'A2' where order_id = " + id,
                        "insert into adapt_line (order_id, sku) values (" + id + ", 'C')"))))));

        // Of the two detail statements only the insert is expected to give an id, hence one entry
        // under "lines".
        assertThat((List<?>) map(updated.get("detailDataIds")).get("lines")).hasSize(1);
        Map<String, Object> found = data(queryById(id));
        assertThat(map(found.get("masterFieldVal"))).containsEntry("name", "new");
        assertThat(map(found.get("detailFieldVals"))).containsEntry("lines", Arrays.asList(Dict.of("sku", "A2"), Dict.of("sku", "C")));
    }

    @Test
    void queryMasterByIdReportsAMissingRow() {
        assertThat(queryById(404)).containsEntry("errMsg", "数据不存在");
    }

    @Test
    void databaseErrorsReachTheCallerWithTheirMessage() {
        // A failing statement's database message, which names the missing table, reaches errMsg.
        assertThat((String) post("update", Dict.of("adaptSqlParams", Dict.of("masterSql", "update nosuch set a = 1"))).get("errMsg")).contains("nosuch");

        sql("drop table adapt_order", "drop table sync_obj_record");
        assertThat((String) tryCreate("first", "").get("errMsg")).contains("adapt_order");
        assertThat((String) queryById(1).get("errMsg")).contains("adapt_order");
        // Read from the cache, the batch fails on sync_obj_record rather than on adapt_order.
        assertThat((String) batch(0, 10, true, 0).get("errMsg")).contains("sync_obj_record");
    }

    @Test
    void queryMasterBatchPagesMastersWithTheirDetails() {
        create("first", "", "A");
        create("second", "", "B");

        // Offset 1 and limit 1 over two orders select the second; totalNum counts the rows of this
        // page, 1, not the table's 2.
        Map<String, Object> page = data(batch(1, 1, false, 0));
        assertThat(page).containsEntry("totalNum", 1);
        Map<String, Object> dto = map(((List<?>) page.get("dataList")).get(0));
        assertThat(dto.get("objAPIName")).isEqualTo("order");
        assertThat(map(dto.get("masterFieldVal"))).containsEntry("name", "second");
        assertThat(map(dto.get("detailFieldVals"))).containsEntry("lines", Collections.singletonList(Dict.of("sku", "B")));
    }

    @Test
    void queryMasterBatchPagesEachStatementAtTheAskedOffset() {
        // Four orders and six lines; the lines have no order_id because only their sku is read
        // back.
        sql("insert into adapt_order (name) values ('o1'), ('o2'), ('o3'), ('o4')",
                "insert into adapt_line (sku) values ('l1'), ('l2'), ('l3'), ('l4'), ('l5'), ('l6')");
        // The two statements separated by ';' are each paged at offset 3: o4 from the first, then
        // l4, l5, l6 from the second, and the list stops at the limit of 3, giving o4, l4, l5.
        Map<String, Object> page = data(post("queryMasterBatch", Dict.of("objApiName", "order", "masterPrimaryKey", "id", "offset", 3, "limit", 3,
                "adaptSqlParams", Dict.of("masterSql", "select name from adapt_order order by id;select sku as name from adapt_line order by id"))));

        assertThat((List<?>) page.get("dataList")).extracting(dto -> map(map(dto).get("masterFieldVal")).get("name")).containsExactly("o4", "l4", "l5");
    }

    @Test
    void queryMasterBatchOnSqlServer2008KeepsAnOrderByInsideTheQuery() {
        // The "ms" group is the one served through SqlServerOnH2Driver as a SQL Server 2008, so
        // the table is made there one statement at a time.
        for (String statement : new String[] {"drop table if exists paged", "create table paged (name varchar(50))", "insert into paged values ('a'), ('b'), ('c')"}) {
            execute("ms", "sql_execute", Dict.of("sql", statement));
        }
        // The ORDER BY sits inside row_number() over (...); the 2008 paging must keep it there and
        // still return 2 of the 3 rows.
        Map<String, Object> page = data(post("ms", "queryMasterBatch", Dict.of("objApiName", "paged", "masterPrimaryKey", "name", "offset", 0, "limit", 2,
                "adaptSqlParams", Dict.of("masterSql", "select name, row_number() over (order by name desc) as r from paged"))));

        assertThat((List<?>) page.get("dataList")).hasSize(2);
    }

    /** The first call finds the cache empty and fills it in the background; waits until a call answers from it. */
    private List<Map<String, Object>> batchFromCache(long startTime, int expected) throws InterruptedException {
        // Up to 100 tries 100 ms apart, about ten seconds, for the background thread to store the
        // records.
        for (int i = 0; i < 100; i++) {
            List<Map<String, Object>> rows = (List<Map<String, Object>>) ApplicationTestBase.<Map<String, Object>>data(batch(0, 10, true, startTime)).get("dataList");
            if (rows.size() == expected) {
                return rows;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the cache never held " + expected + " rows");
    }

    @Test
    void cachingTwiceKeepsOneRecordPerDataIdWithTheNewBody() throws InterruptedException {
        Object id = create("first", "", "A").get("masterDataId");
        create("second", "", "B");
        assertThat(batchFromCache(0, 2)).hasSize(2);

        // Taken before the rename, so only the renamed order has changed after this time and the
        // window returns 1 row.
        long changedAfter = System.currentTimeMillis();
        sql("update adapt_order set name = 'renamed' where id = " + id);
        List<Map<String, Object>> changed = batchFromCache(changedAfter, 1);

        assertThat(map(changed.get(0).get("masterFieldVal"))).containsEntry("name", "renamed");
        // Two records after caching twice shows the renamed order's record was replaced, not
        // added; without a referenceId the step reports "__default__".
        assertThat(ApplicationTestBase.<Map<String, Object>>data(post("execute", Dict.of("executeType", "sql_count", "body", Dict.of("sql", "select * from sync_obj_record")))))
                .isEqualTo(Dict.of("referenceId", "__default__", "body", 2));
    }
}
