/*
 * Drives the executeTypes of /execute and the steps of /compositeExecute against table exec_item,
 * recreated before each test. Statements take ${name} placeholders filled from a parameters map;
 * composite steps run in order and read an earlier step's body through #{referenceId}. The tests
 * show a failed transactional step rolling back its whole request, references deeper than the
 * configured depth left as text, and references to later or repeated referenceIds refused before
 * any statement runs.
 */
package com.sybefen.erpdss.dbproxy;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.lang.Dict;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExecuteTest extends ApplicationTestBase {

    @BeforeEach
    void createTable() {
        // Recreating the table makes ids start again and row counts start at 0.
        sql("drop table if exists exec_item",
                "create table exec_item (id bigint auto_increment primary key, name varchar(50), parent_id bigint)");
    }

    /**
     * sql_execute_get_id answers the generated key; a null parentId leaves parent_id null, which
     * marks a top-level row.
     */
    private Object insert(String name, Object parentId) {
        return execute("sql_execute_get_id", Dict.of("sql", "insert into exec_item (name, parent_id) values (${name}, ${pid})",
                "parameters", Dict.of("name", name, "pid", parentId)));
    }

    @Test
    void executeTypesRunNamedParameterSql() {
        Object parentId = insert("parent", null);
        insert("child", parentId);
        Dict byId = Dict.of("id", parentId);

        assertThat(this.<String>execute("sql_query_string", Dict.of("sql", "select name from exec_item where id = ${id}", "parameters", byId)))
                .isEqualTo("parent");
        assertThat(this.<Map<String, Object>>execute("sql_query_one", Dict.of("sql", "select * from exec_item where id = ${id}", "parameters", byId)))
                .containsEntry("name", "parent");
        // sql_count counts the rows the query returns: parent and child, 2.
        assertThat(this.<Object>execute("sql_count", Dict.of("sql", "select * from exec_item"))).isEqualTo(2);
        // sql_execute answers the number of rows changed, 1 here.
        assertThat(this.<Object>execute("sql_execute", Dict.of("sql", "update exec_item set name = ${name} where id = ${id}",
                "parameters", Dict.of("name", "renamed", "id", parentId)))).isEqualTo(1);
    }

    @Test
    void queriesFillRelationsPerRow() {
        Object parentId = insert("parent", null);
        insert("child", parentId);
        // For each returned row the "children" query runs with ${id} taken from that row, and its
        // rows are stored under "children" on that row.
        List<Map<String, Object>> rows = execute("sql_query", Dict.of("sql", "select * from exec_item where parent_id is null",
                "parameters", Dict.of(), "relationalQueryMap", Dict.of("children", "select name from exec_item where parent_id = ${id}")));

        assertThat(rows).hasSize(1);
        assertThat((List<Object>) rows.get(0).get("children")).containsExactly(Dict.of("name", "child"));
    }

    @Test
    void queryPageReturnsTheRequestedPage() {
        insert("a", null);
        insert("b", null);
        insert("c", null);
        // Offset 2 and limit 2 over a, b, c leave only c; with noOffset the limit alone gives the
        // first row, a.
        List<Object> page = execute("sql_query_page", Dict.of("sql", "select name from exec_item order by id", "limit", 2, "offset", 2));
        assertThat(page).containsExactly(Dict.of("name", "c"));

        List<Object> noOffset = execute("sql_query_page", Dict.of("sql", "select name from exec_item order by id", "limit", 1, "noOffset", true));
        assertThat(noOffset).containsExactly(Dict.of("name", "a"));
    }

    @Test
    void compositeStepsReadEarlierResults() {
        // #{parent} becomes the id that step "parent" returned, and #{child} the id from step
        // "child".
        Map<String, Object> result = post("compositeExecute", Dict.of("tx", true, "args", Arrays.asList(
                Dict.of("executeType", "sql_execute_get_id", "referenceId", "parent",
                        "body", Dict.of("sql", "insert into exec_item (name) values ('p')")),
                Dict.of("executeType", "sql_execute_get_id", "referenceId", "child",
                        "body", Dict.of("sql", "insert into exec_item (name, parent_id) values ('c', ${pid})",
                                "parameters", Dict.of("pid", "#{parent}"))),
                Dict.of("executeType", "sql_query_string", "referenceId", "check",
                        "body", Dict.of("sql", "select parent_id from exec_item where id = ${id}",
                                "parameters", Dict.of("id", "#{child}"))))));

        List<?> steps = (List<?>) result.get("data");
        assertThat(steps).hasSize(3);
        // The parent_id read back by "check" equals the first step's id, compared as text since
        // sql_query_string answers a string.
        assertThat(((Map<?, ?>) steps.get(2)).get("body")).isEqualTo(String.valueOf(((Map<?, ?>) steps.get(0)).get("body")));
    }

    @Test
    void referencesDeeperThanEnvSettingAllowsStayAsText() {
        // The test env.setting sets maxReferenceDepth = 2, one level short of parameters.v.w.
        Map<String, Object> result = post("compositeExecute", Dict.of("tx", false, "args", Arrays.asList(
                Dict.of("executeType", "sql_query_string", "referenceId", "a", "body", Dict.of("sql", "select 'x'")),
                Dict.of("executeType", "sql_query_string", "referenceId", "b",
                        "body", Dict.of("sql", "select ${v.w}", "parameters", Dict.of("v", Dict.of("w", "#{a}")))))));

        // v.w is nested too deep to be resolved, so the literal "#{a}" is bound and selected back.
        assertThat(((Map<?, ?>) ApplicationTestBase.<List<?>>data(result).get(1)).get("body")).isEqualTo("#{a}");
    }

    @Test
    void failedStepRollsBackTheTransaction() {
        // No tx flag is sent, yet the count below shows the first insert undone after the second
        // step fails.
        Map<String, Object> result = post("compositeExecute", Dict.of("args", Arrays.asList(
                Dict.of("executeType", "sql_execute", "referenceId", "ok", "body", Dict.of("sql", "insert into exec_item (name) values ('x')")),
                Dict.of("executeType", "sql_execute", "referenceId", "bad", "body", Dict.of("sql", "insert into missing_table values (1)")))));

        assertThat(result.get("errCode")).isNotEqualTo("s106240000");
        assertThat(this.<Object>execute("sql_count", Dict.of("sql", "select * from exec_item"))).isEqualTo(0);
    }

    @Test
    void referencesToLaterOrRepeatedStepsAreRejectedBeforeRunning() {
        Dict insert = Dict.of("sql", "insert into exec_item (name) values ('x')");
        // Step b refers to c, which runs later, and the second request repeats referenceId "a";
        // both are refused.
        Map<String, Object> later = post("compositeExecute", Dict.of("tx", false, "args", Arrays.asList(
                Dict.of("executeType", "sql_execute", "referenceId", "a", "body", insert),
                Dict.of("executeType", "sql_execute", "referenceId", "b",
                        "body", Dict.of("sql", "select ${x}", "parameters", Dict.of("x", "#{c}"))),
                Dict.of("executeType", "sql_execute", "referenceId", "c", "body", insert))));
        Map<String, Object> repeated = post("compositeExecute", Dict.of("tx", false, "args", Arrays.asList(
                Dict.of("executeType", "sql_execute", "referenceId", "a", "body", insert),
                Dict.of("executeType", "sql_execute", "referenceId", "a", "body", insert))));

        assertThat((String) later.get("errMsg")).contains("[c]");
        assertThat((String) repeated.get("errMsg")).contains("referenceId");
        // A count of 0 shows the insert in step "a" never ran in either request, although tx is
        // false.
        assertThat(this.<Object>execute("sql_count", Dict.of("sql", "select * from exec_item"))).isEqualTo(0);
    }
}
