/*
 * Tests the data-source admin endpoints on the two configured groups, main and ms: service info
 * and health, the record-table check in each group, the log list and unknown keys. A source added
 * at runtime is shown to be routed to, written to db.setting, replaced when its URL changes and
 * removed, with the Druid pools behind DynamicDataSource closing as they are dropped.
 */
package com.sybefen.erpdss.dbproxy;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Dict;
import cn.hutool.db.ds.DataSourceWrapper;

import com.alibaba.druid.pool.DruidDataSource;
import com.sybefen.erpdss.dbproxy.config.DynamicDataSource;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

class DataSourceAdminTest extends ApplicationTestBase {

    /**
     * The db.setting copy under the setting.dir that ApplicationTestBase passes to the
     * application, which the admin endpoints rewrite.
     */
    private static final String DB_SETTING = System.getProperty("user.dir") + "/target/test-classes/setting/db.setting";

    @Test
    void serviceInfoWithoutLoginTestsEveryDataSource() {
        // Called through rest directly, with no login cookie; testDb=true fills each source's
        // healthy flag.
        Map<String, Object> info = data((Map<?, ?>) rest.getForObject(API + "getServiceInfo?testDb=true", Map.class));

        // The version is 2.2 followed by an eight-digit part.
        assertThat((String) info.get("version")).matches("2\\.2\\.\\d{8}");
        List<Map<String, Object>> dataSources = (List<Map<String, Object>>) info.get("dataSourceInfoList");
        assertThat(dataSources).extracting(ds -> ds.get("name")).containsExactly("main", "ms");
        assertThat(dataSources).allSatisfy(ds -> assertThat(ds).containsEntry("healthy", true));
    }

    @Test
    void dataSourceInfosTestHealthOnRequest() {
        List<Map<String, Object>> infos = data(post("getDataSourceInfos?testDb=true", null));
        assertThat(infos).hasSize(2).allSatisfy(ds -> assertThat(ds).containsEntry("healthy", true));
    }

    @Test
    void recordTableCheckFollowsTheTableInEachGroupsDialect() {
        sql("drop table if exists sync_obj_record");
        // With no table, the check answers errCode "500" instead of success.
        assertThat(post("checkExistRecordTable", null).get("errCode")).isEqualTo("500");

        sql("create table sync_obj_record (id bigint primary key)");
        // Each group is its own database, so ms needs its own table before its check can pass.
        execute("ms", "sql_execute", Dict.of("sql", "create table if not exists sync_obj_record (id bigint primary key)"));
        assertThat((Boolean) data(post("checkExistRecordTable", null))).isTrue();
        assertThat((Boolean) data(post("ms", "checkExistRecordTable", null))).isTrue();
    }

    @Test
    void logsAreListedFromTheLogsFolder() {
        List<Map<String, Object>> logs = data((Map<?, ?>) rest.exchange(API + "listLogs", HttpMethod.GET,
                new HttpEntity<>(loginHeaders()), Map.class).getBody());
        assertThat(logs).anySatisfy(log -> assertThat(log).containsEntry("name", "spring.log").containsKey("size"));
    }

    @Test
    void unknownDataSourceKeyIsRejected() {
        assertThat((String) post("nope", "checkExistRecordTable", null).get("errMsg")).endsWith("不存在该db名称[nope]");
    }

    @Test
    void dataSourceWithoutNameIsRefused() {
        assertThat(post("createOrUpdateDataSource", Dict.of("url", "jdbc:h2:mem:x"))).containsEntry("errMsg", "name 必传");
    }

    @Autowired
    private DynamicDataSource dynamicDataSource;

    /**
     * Goes through the resolved map and unwraps hutool's DataSourceWrapper to reach the Druid pool
     * itself.
     */
    private DruidDataSource pool(String key) {
        return (DruidDataSource) ((DataSourceWrapper) dynamicDataSource.getResolvedDataSources().get(key)).getRaw();
    }

    @Test
    void addedDataSourceIsRoutedToPersistedUpdatedAndRemoved() {
        DruidDataSource first, other = null;
        try {
            data(post("createOrUpdateDataSource", Dict.of("name", "second", "url", "jdbc:h2:mem:first_db", "user", "sa", "pass", "")));
            assertThat(FileUtil.readUtf8String(DB_SETTING)).contains("[second]", "jdbc:h2:mem:first_db");
            // H2 returns the in-memory database name in upper case.
            assertThat(this.<String>execute("second", "sql_query_string", Dict.of("sql", "select database()"))).isEqualTo("FIRST_DB");
            first = pool("second");

            data(post("createOrUpdateDataSource", Dict.of("name", "second", "url", "jdbc:h2:mem:other_db", "user", "sa", "pass", "")));
            assertThat(this.<String>execute("second", "sql_query_string", Dict.of("sql", "select database()"))).isEqualTo("OTHER_DB");
            other = pool("second");
            // Saving the same name with a new URL swaps in a new pool and closes the old one.
            assertThat(first.isClosed()).isTrue();
        } finally {
            // Removal runs in finally so later tests still see only main and ms even when an
            // assertion fails.
            data(post("removeDataSource?name=second", null));
        }
        assertThat(other.isClosed()).isTrue();
        assertThat(FileUtil.readUtf8String(DB_SETTING)).doesNotContain("second");
        // Once removed, the key is reported as unknown, like any other name.
        assertThat((String) post("second", "checkExistRecordTable", null).get("errMsg")).endsWith("[second]");
    }
}
