/*
 * Checks the pages and the login rules: /hello is public, a wrong password answers 401, an API
 * call without a session answers 401 as JSON, and /admin and the Druid console show the login form
 * until the request carries the session cookie.
 */
package com.sybefen.erpdss.dbproxy;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class PageAndLoginTest extends ApplicationTestBase {

    /**
     * Only a logged-in request carries the session cookie from loginHeaders.
     */
    private String page(String path, boolean loggedIn) {
        HttpEntity<?> request = loggedIn ? new HttpEntity<>(loginHeaders()) : HttpEntity.EMPTY;
        return rest.exchange(path, HttpMethod.GET, request, String.class).getBody();
    }

    @Test
    void helloShowsBuildInfoWithoutLogin() {
        assertThat(page("/hello", false)).contains("com.sybefen.erpdss", "db-proxy-server", "<td>2.2</td>");
    }

    @Test
    void loginWithWrongPasswordIsRefusedWith401() {
        ResponseEntity<Map> wrong = rest.getForEntity(API + "login?username=admin&password=wrong", Map.class);
        assertThat(wrong.getStatusCodeValue()).isEqualTo(401);
        // The refused login leaves the stored session in place, and loginHeaders still sends its
        // satoken cookie.
        assertThat(loginHeaders().getFirst("Cookie")).startsWith("satoken=");
    }

    @Test
    void apiWithoutLoginAnswers401Json() {
        ResponseEntity<Map> response = rest.getForEntity(API + "listLogs", Map.class);
        assertThat(response.getStatusCodeValue()).isEqualTo(401);
        assertThat(response.getBody()).containsEntry("errCode", "401");
    }

    @Test
    void adminAndDruidShowLoginPageUntilLoggedIn() {
        assertThat(page("/admin", false)).contains("loginForm");
        assertThat(page("/druid/index.html", false)).contains("loginForm");
        assertThat(page("/admin", true)).contains("后台管理").doesNotContain("loginForm");
        // The same cookie opens the Druid console, which shows its own page instead of the login
        // form.
        assertThat(page("/druid/index.html", true)).contains("druid").doesNotContain("loginForm");
    }
}
