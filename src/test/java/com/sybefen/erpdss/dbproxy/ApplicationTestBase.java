package com.sybefen.erpdss.dbproxy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Starts the whole application on a random port, with the settings of src/test/resources/setting
 * (H2 in memory), so tests call the endpoints as a client would.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "setting.dir=${user.dir}/target/test-classes/setting")
public abstract class ApplicationTestBase {

    @Autowired
    protected TestRestTemplate rest;
}
