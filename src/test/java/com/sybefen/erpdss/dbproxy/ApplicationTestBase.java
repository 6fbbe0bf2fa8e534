package com.sybefen.erpdss.dbproxy;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.lang.Dict;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

/**
 * Starts the whole application on a random port, with the settings of src/test/resources/setting
 * (H2 in memory, group "main"), so tests call the endpoints as a client would.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "setting.dir=${user.dir}/target/test-classes/setting")
public abstract class ApplicationTestBase {

    protected static final String API = "/dbadapt/proxy/api/";

    private static String session;

    @Autowired
    protected TestRestTemplate rest;

    /** Headers carrying the Sa-Token cookie of a login with the user of user.setting. */
    protected HttpHeaders loginHeaders() {
        if (session == null) {
            session = rest.postForEntity(API + "login?username=admin&password=admin123", null, String.class)
                    .getHeaders().getFirst(HttpHeaders.SET_COOKIE).split(";")[0];
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, session);
        return headers;
    }

    /** The data of a successful Result. */
    @SuppressWarnings("unchecked")
    protected static <T> T data(Map<?, ?> result) {
        assertThat(result.get("errCode")).isEqualTo("s106240000");
        return (T) result.get("data");
    }

    protected Map<String, Object> post(String path, Object body) {
        return post("main", path, body);
    }

    /** POSTs body as JSON to an API path, logged in and with the db-dskey header, and returns the Result. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> post(String dsKey, String path, Object body) {
        HttpHeaders headers = loginHeaders();
        headers.add("db-dskey", dsKey);
        return rest.postForObject(API + path, new HttpEntity<>(body, headers), Map.class);
    }

    protected <T> T execute(String executeType, Map<String, Object> body) {
        return execute("main", executeType, body);
    }

    /** Runs one statement through /execute on a group and returns the body of its successful result. */
    @SuppressWarnings("unchecked")
    protected <T> T execute(String dsKey, String executeType, Map<String, Object> body) {
        Map<?, ?> result = data(post(dsKey, "execute", Dict.of("executeType", executeType, "body", body)));
        return (T) result.get("body");
    }

    protected void sql(String... statements) {
        for (String statement : statements) {
            execute("sql_execute", Dict.of("sql", statement));
        }
    }
}
