/*
 * Tests what the application does at start and at stop. At start it records the deployed scripts
 * at version 1, creates stored procedures named up_ and something after, adds this instance's
 * route for its module to server_route_mapping and turns ServerInfoService active. A second
 * instance started under its own module name shows that its route row appears at start and goes
 * when its context closes.
 */
package com.miriria.f27f;

import com.miriria.server.common.ServerUtil;
import com.miriria.server.service.ServerInfoService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

class StartTest extends GatewayTestBase {

    private static final String ROUTE_URL = "SELECT url FROM server_route_mapping WHERE module = ?";

    @LocalServerPort
    private int port;

    @Autowired
    private ServerInfoService serverInfoService;

    @Test
    void theStartDeploysTheScriptsRegistersAndKeepsAlive() throws Exception {
        assertThat(db.queryForList("SELECT name FROM db_script WHERE version = 1 ORDER BY name", String.class))
                .containsExactly("001_tables", "002_procedures");
        // The backslash makes the underscore literal, so only routine names beginning with up_ are
        // counted.
        assertThat(db.queryForObject("SELECT COUNT(*) FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA = DATABASE() "
                + "AND ROUTINE_NAME LIKE 'up\\_%'", Integer.class)).isEqualTo(11);
        assertThat(db.queryForList(ROUTE_URL, String.class, "f27f-gateway"))
                .contains("http://" + ServerUtil.getServerIP() + ":" + port + "/f27f-gateway");
        await(serverInfoService::isActive, 10);
    }

    @Test
    void anInstanceLeavesTheRouteTableAtShutdown() {
        ConfigurableApplicationContext other = SpringApplication.run(F27FApplication.class,
                "--server.port=0", "--env.module.name=f27f-start-test");
        assertThat(db.queryForList(ROUTE_URL, String.class, "f27f-start-test")).hasSize(1);
        other.close();
        assertThat(db.queryForList(ROUTE_URL, String.class, "f27f-start-test")).isEmpty();
    }
}
