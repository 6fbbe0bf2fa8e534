package com.sybefen.erpdss.dbproxy;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class StartupTest extends ApplicationTestBase {

    @Test
    void contextStartsAndTestAnswers() {
        assertThat(rest.getForObject("/test", String.class)).isEqualTo("success");
    }
}
