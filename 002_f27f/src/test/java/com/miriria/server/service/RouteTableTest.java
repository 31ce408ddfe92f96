/*
 * Checks which route-table rows ServerInfoCache serves and how InternalHTTPBroadcaster sends one
 * POST to several servers. The row helper writes each row with a url built from BASE and the node
 * name, backdated by an age in seconds. REPLACE lets reruns overwrite earlier rows. The blue-table
 * test starts a second application context with its own module name and server group, closed by
 * try-with-resources.
 */
package com.miriria.server.service;

import com.miriria.f27f.F27FApplication;
import com.miriria.f27f.GatewayTestBase;
import com.miriria.server.common.MeritoException;
import com.miriria.server.model.ServerInfo;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class RouteTableTest extends GatewayTestBase {

    /**
     * The table name goes in through %s because it cannot be a bind parameter; the last ? is
     * subtracted from NOW() to age the row.
     */
    private static final String ROW = "REPLACE INTO %s (module, node, url, version, location, status, is_enabled, last_update_date) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, NOW() - INTERVAL ? SECOND)";

    @Autowired
    private ServerInfoCache cache;

    @Autowired
    private InternalHTTPBroadcaster broadcaster;

    private void row(String table, String module, String node, long version, String location, String status, int enabled, int age) {
        // The url is BASE/node, so calls routed to a node show up in the recorded calls under
        // /node.
        db.update(String.format(ROW, table), module, node, BASE + "/" + node, version, location, status, enabled, age);
    }

    @Test
    void onlyFreshEnabledActiveOrStandByRowsOutsideAwsAndNotOfDevNodesAreServed() {
        db.update("DELETE FROM server_route_mapping WHERE module = 'lib-cache'");
        // Only this row and the ACTIVE row pass every filter; each row after them breaks one rule:
        // status INACTIVE, is_enabled 0, AWS location, 20 seconds old, or a node name with .dev.
        row("server_route_mapping", "lib-cache", "standby", 2, "DC", "STAND_BY", 1, 0);
        row("server_route_mapping", "lib-cache", "active", 1, "DC", "ACTIVE", 1, 0);
        row("server_route_mapping", "lib-cache", "inactive", 3, "DC", "INACTIVE", 1, 0);
        row("server_route_mapping", "lib-cache", "disabled", 4, "DC", "ACTIVE", 0, 0);
        row("server_route_mapping", "lib-cache", "aws", 5, "AWS", "ACTIVE", 1, 0);
        row("server_route_mapping", "lib-cache", "stale", 6, "DC", "ACTIVE", 1, 20);
        row("server_route_mapping", "lib-cache", "node.dev.example", 7, "DC", "ACTIVE", 1, 0);

        // active comes before standby even though standby has the higher version and was inserted
        // first.
        assertThat(cache.getServerInfos("lib-cache")).extracting(ServerInfo::getNode).containsExactly("active", "standby");
    }

    @Test
    void anotherServerGroupReadsTheBlueTable() {
        db.update("DELETE FROM server_route_mapping_blue WHERE module = 'lib-blue'");
        row("server_route_mapping_blue", "lib-blue", "blue", 1, "DC", "ACTIVE", 1, 0);
        // --env.server.group=BLUE makes that context's cache read server_route_mapping_blue; port
        // 0 avoids clashing with the running server.
        try (ConfigurableApplicationContext blue = SpringApplication.run(F27FApplication.class,
                "--server.port=0", "--env.module.name=f27f-blue-test", "--env.server.group=BLUE")) {
            assertThat(blue.getBean(ServerInfoCache.class).getServerInfos("lib-blue")).extracting(ServerInfo::getNode)
                    .containsExactly("blue");
        }
    }

    @Test
    void broadcastsPostToEveryServerOfTheModule() {
        // Both listed addresses reach the same recorder, so two copies of the POST are expected at
        // /lib-bc/listed.
        ReflectionTestUtils.setField(broadcaster, "broadcastServers", BASE + ",http://127.0.0.1:" + STUB.port());
        broadcaster.broadcastJsonData("lib-bc", "/listed", "{\"i\":9}", String.class);
        await(() -> STUB.count("POST /lib-bc/listed {\"i\":9}") == 2, 5);

        // An empty list makes the broadcaster fall back to the route table, where both the ACTIVE
        // and the STAND_BY node get a copy.
        ReflectionTestUtils.setField(broadcaster, "broadcastServers", "");
        try {
            db.update("DELETE FROM server_route_mapping WHERE module = 'lib-bc'");
            row("server_route_mapping", "lib-bc", "bc-1", 1, "DC", "ACTIVE", 1, 0);
            row("server_route_mapping", "lib-bc", "bc-2", 2, "DC", "STAND_BY", 1, 0);
            broadcaster.broadcastJsonData("lib-bc", "/routed", "{}", String.class);
            await(() -> STUB.count("POST /bc-1/routed {}") == 1 && STUB.count("POST /bc-2/routed {}") == 1, 5);
            // With no servers the exception is thrown from the call itself, while delivery to
            // listed servers is only awaited.
            assertThatThrownBy(() -> broadcaster.broadcastJsonData("nobody", "/x", "{}", String.class))
                    .isInstanceOf(MeritoException.class);
        } finally {
            // Restores BASE so later tests broadcast to the recorder again.
            ReflectionTestUtils.setField(broadcaster, "broadcastServers", BASE);
        }
    }
}
