/*
 * Checks how InternalHTTPService picks a server and sends GET, JSON, form and cookie requests.
 * Before each test targetIp is emptied, so servers come from the route table. There module lib has
 * lib-standby (STAND_BY, version 2, inserted first) and lib-active (ACTIVE, version 1). After each
 * test targetIp goes back to BASE, which the other test classes sharing this context rely on.
 * Assertions read the recorded "METHOD path body" strings and the headers recorded per path.
 */
package com.miriria.server.service;

import com.miriria.f27f.GatewayTestBase;
import com.miriria.f27f.StubServer;
import com.miriria.server.common.MeritoException;
import com.miriria.server.common.ServerUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class InternalHTTPServiceTest extends GatewayTestBase {

    @Autowired
    private InternalHTTPService service;

    @BeforeEach
    void routeThroughTheRouteTable() {
        ReflectionTestUtils.setField(service, "targetIp", "");
        // Delete then insert, so these two rows are the only lib servers whatever earlier runs
        // left.
        db.update("DELETE FROM server_route_mapping WHERE module = 'lib'");
        db.update("INSERT INTO server_route_mapping (module, node, url, version, location, status, is_enabled, last_update_date) VALUES "
                + "('lib', 'lib-standby', ?, 2, 'DC', 'STAND_BY', 1, NOW()), ('lib', 'lib-active', ?, 1, 'DC', 'ACTIVE', 1, NOW())",
                BASE + "/lib-standby", BASE + "/lib-active");
    }

    @AfterEach
    void restoreTargetServer() {
        ReflectionTestUtils.setField(service, "targetIp", BASE);
    }

    @Test
    void theTargetServerOverridesEveryOtherRoute() {
        // A non-empty targetIp wins over the route table: requests go to targetIp/module/path, and
        // "object" without a leading slash still lands at /lib/object.
        ReflectionTestUtils.setField(service, "targetIp", BASE);
        service.postRequestBody("lib", "object", Map.of("a", 1), String.class);
        assertThat(STUB.calls).contains("POST /lib/object {\"a\":1}");
        service.postRequestBodyWithJson("lib", "/json", "{\"b\":2}", String.class);
        assertThat(STUB.calls).contains("POST /lib/json {\"b\":2}");
    }

    @Test
    void postsJsonWithACookieAndFormsToTheFirstServer() {
        // Plain calls go to lib-active, although lib-standby has the higher version and was
        // inserted first; the cookie argument arrives as the Cookie header.
        assertThat(service.postRequestBody("lib", "/cookie", "{\"c\":3}", "session=abc", String.class)).isEqualTo("OK");
        assertThat(STUB.calls).contains("POST /lib-active/cookie {\"c\":3}");
        assertThat(STUB.headers.get("/lib-active/cookie").getFirst("Cookie")).isEqualTo("session=abc");

        // Form parameters are sent as an encoded body, so the recorded call reads "d=4".
        service.postRequestParams("lib", "/form", Map.of("d", "4"), String.class);
        assertThat(STUB.calls).contains("POST /lib-active/form d=4");
    }

    @Test
    void aForwardAddressIsCalledInsteadOfTheRouteTable() {
        // The forward address replaces the route lookup, and the module name still forms the first
        // path segment.
        service.forwardGetRequest("http://localhost:" + STUB.port(), "fwd", "/get", Map.of("e", 5), String.class);
        assertThat(STUB.calls).contains("GET /fwd/get?e=5 ");
    }

    @Test
    void queryValuesAreSentWhole() {
        // Spaces become %20 rather than +, and & and + are percent-encoded, so the server sees a
        // single name parameter with the whole value.
        service.getRequest("lib", "/get", Map.of("name", "Trinidad & Tobago 6+"), String.class);
        service.forwardGetRequest(BASE, "fwd", "/get", Map.of("name", "Trinidad & Tobago 6+"), String.class);
        assertThat(STUB.calls).contains("GET /lib-active/get?name=Trinidad%20%26%20Tobago%206%2B ",
                "GET /fwd/get?name=Trinidad%20%26%20Tobago%206%2B ");
    }

    @Test
    void serversWithTheGivenStatusComeFirst() {
        service.postRequestBodyWithJsonLoadBalance("lib", "/status", "{}", "k=v", "ACTIVE", String.class);
        assertThat(STUB.calls).contains("POST /lib-active/status {}");
        // Asking for STAND_BY puts lib-standby ahead of lib-active, which plain calls would use.
        service.postRequestParamsLoadBalance("lib", "/status-form", Map.of("f", "6"), "STAND_BY", String.class);
        assertThat(STUB.calls).contains("POST /lib-standby/status-form f=6");
    }

    @Test
    void theStrategysPickComesFirst() {
        // This strategy returns the last server of the list it is given, which here is
        // lib-standby.
        LoadBalancingStrategy newest = servers -> servers.stream().reduce((first, second) -> second).orElseThrow();
        service.postRequestBodyWithJsonLoadBalance("lib", "/strategy", "{}", "k=v", newest, String.class);
        assertThat(STUB.calls).contains("POST /lib-standby/strategy {}");
    }

    @Test
    void localCallsGoToThisHostOnPort8080() throws Exception {
        // Port 8080 must be free for this listener; it is stopped in finally even when a call
        // throws.
        StubServer local = new StubServer(8080);
        try {
            service.postRequestBodyWithJsonLocal("lib", "/local", "{\"g\":7}", String.class);
            service.postRequestParamsLocal("lib", "/local-form", Map.of("h", "8"), String.class);
        } finally {
            local.stop();
        }
        assertThat(local.calls).containsExactly("POST /lib/local {\"g\":7}", "POST /lib/local-form h=8");
        // The local Host header carries ServerUtil.getServerIP() with port 8080, not localhost.
        assertThat(local.headers.get("/lib/local").getFirst("Host")).isEqualTo(ServerUtil.getServerIP() + ":8080");
    }

    @Test
    void noServerOrAFailingCallEndsInMeritoException() {
        // A module with no route rows ends in MeritoException rather than a null result.
        assertThatThrownBy(() -> service.getRequest("nobody", "/x", Collections.emptyMap(), String.class))
                .isInstanceOf(MeritoException.class);
        // lib-active answers FAIL on this path; the expected message names lib-standby, the other
        // lib server, and not only the one that failed.
        STUB.replies.put("/lib-active/fail", "FAIL");
        assertThatThrownBy(() -> service.postRequestBodyWithJson("lib", "/fail", "{}", String.class))
                .isInstanceOf(MeritoException.class).hasMessageContaining("lib-standby");
    }
}
