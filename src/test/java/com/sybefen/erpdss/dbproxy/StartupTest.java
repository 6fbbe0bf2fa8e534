/*
 * Checks that the application context starts and serves the test endpoint, and that the startup
 * runner keeps the static WebUtil port when no embedded server is present.
 */
package com.sybefen.erpdss.dbproxy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.sybefen.erpdss.dbproxy.utils.WebUtil;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.mock.web.MockServletContext;

class StartupTest extends ApplicationTestBase {

    @Test
    void contextStartsAndTestAnswers() {
        assertThat(rest.getForObject("/test", String.class)).isEqualTo("success");
    }

    @Test
    void startupRunnerInAnOutsideContainerWithoutEmbeddedServerKeepsThePort() throws Exception {
        // Saves the shared static port before the run, because WebUtil state outlives a single
        // test and the assertion compares against it.
        int port = WebUtil.port;
        FsApplication.StartupRunner runner = new FsApplication.StartupRunner();
        // A Mockito mock returns null from getWebServer, which stands in for deployment in an
        // outside container.
        runner.setWebServerApplicationContext(mock(WebServerApplicationContext.class));
        runner.setServletContext(new MockServletContext());

        runner.run();

        assertThat(WebUtil.port).isEqualTo(port);
        // MockServletContext reports an empty context path by default, which the runner is
        // expected to store.
        assertThat(WebUtil.contextPath).isEmpty();
    }
}
