/*
 * Drives the gateway's callback endpoints over HTTP and checks what each call leaves behind: the
 * f27f_market row, the outbound calls the recorder captured, or the f27f_endpoint_log rows. The
 * database and the recorded-call list are shared through the base class, so each test clears or
 * overwrites the rows it reads. For the same reason, outbound calls are checked with contains or
 * anyMatch rather than as an exact list. One test empties the HTTP service's targetIp and restores
 * BASE in finally, because the later tests route through that field.
 */
package com.miriria.f27f.controller;

import com.miriria.f27f.GatewayTestBase;
import com.miriria.server.service.InternalHTTPService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

class CallBackTest extends GatewayTestBase {

    /**
     * Shared event-bet payload; its Marketed "1.9901" is expected to reach the order module as
     * marketId=9901 and Sectioned 2 as selectionId=2.
     */
    private static final String EVENT_BET = "{\"Marketed\":\"1.9901\",\"Sectioned\":2,\"result\":\"\",\"Webkey\":\"w\"}";

    @Autowired
    private InternalHTTPService caller;

    @Test
    void fancyResultIsStoredOnTheSectionsRowAndAnUnknownOneChangesNothing() {
        // Deleting first lets the insert succeed on a rerun and leaves exactly one row, which the
        // final containsExactly relies on.
        db.update("DELETE FROM f27f_market WHERE bf_market_id = 9901");
        db.update("INSERT INTO f27f_market (event_id, bf_market_id, section_id, status) VALUES (9900, 9901, 2, 'OPEN')");

        postJson("/fancy-result", "{\"Marketed\":\"1.9901\",\"Sectioned\":2,\"result\":\"55\",\"Webkey\":\"w\"}", new HttpHeaders());
        // Section 3 has no row for market 9901, so this "66" must neither overwrite the stored
        // "55" nor add a row.
        postJson("/fancy-result", "{\"Marketed\":\"1.9901\",\"Sectioned\":3,\"result\":\"66\",\"Webkey\":\"w\"}", new HttpHeaders());

        assertThat(db.queryForList("SELECT result FROM f27f_market WHERE bf_market_id = 9901", String.class)).containsExactly("55");
    }

    @Test
    void deleteCallbacksArePassedToTheOrderModule() {
        // The endpoint answers OK to the caller while also calling the order module.
        assertThat(postJson("/delete-bet", "{\"betid\":77,\"Webkey\":\"w\"}", new HttpHeaders()).getBody()).contains("OK");
        postJson("/delete-event-bet", EVENT_BET, new HttpHeaders());
        postJson("/rollback-delete-event-bet", EVENT_BET, new HttpHeaders());

        // Recorded calls read "METHOD path?query body"; a GET has an empty body, hence the
        // trailing space in this exact match.
        assertThat(STUB.calls).contains("GET /order/ffbet/delete-bets?externalBetId=77 ");
        // Matched by prefix and contains because the order of the query parameters is not fixed.
        assertThat(STUB.calls).anyMatch(c -> c.startsWith("GET /order/ffbet/delete-event-bets?")
                && c.contains("marketId=9901") && c.contains("selectionId=2"));
        assertThat(STUB.calls).anyMatch(c -> c.startsWith("GET /order/ffbet/rollback-delete-event-bets?")
                && c.contains("marketId=9901") && c.contains("selectionId=2"));
    }

    @Test
    void eachCallbackIsForwardedToEveryListedGateway() {
        // REPLACE keeps the insert working when the row already exists; it registers an ACTIVE
        // order node at BASE/order.
        db.update("REPLACE INTO server_route_mapping (module, node, url, version, location, status, is_enabled, last_update_date) "
                + "VALUES ('order', 'order-1', ?, 1, 'DC', 'ACTIVE', 1, NOW())", BASE + "/order");
        // An empty targetIp makes the service resolve servers from the route table instead of
        // sending everything to BASE.
        ReflectionTestUtils.setField(caller, "targetIp", "");
        try {
            postJson("/delete-bet", "{\"betid\":79,\"Webkey\":\"w\"}", new HttpHeaders());
            // Polls for up to 5 rather than asserting once, because the copies may land after the
            // response returns; == 1 also rules out duplicates to either gateway.
            await(() -> STUB.count("POST /first/f27f-gateway/delete-bet {\"betid\":79") == 1
                    && STUB.count("POST /second/f27f-gateway/delete-bet {\"betid\":79") == 1, 5);
        } finally {
            ReflectionTestUtils.setField(caller, "targetIp", BASE);
        }
    }

    @Test
    void everyCallbackCallFailedOrNotLeavesAnEndpointLogRow() {
        // Clearing the log means the three calls below are the only rows, in id order.
        db.update("DELETE FROM f27f_endpoint_log");
        HttpHeaders forwarded = new HttpHeaders();
        // The first X-FORWARDED-FOR entry is expected in ip_address, not the later proxy entry.
        forwarded.set("X-FORWARDED-FOR", "203.0.113.5, 198.51.100.1");
        HttpHeaders trueClient = new HttpHeaders();
        // When both headers are set, TRUE-CLIENT-IP is expected to win over X-FORWARDED-FOR.
        trueClient.set("TRUE-CLIENT-IP", "203.0.113.9");
        trueClient.set("X-FORWARDED-FOR", "198.51.100.1");

        postJson("/delete-bet", "{\"betid\":80,\"Webkey\":\"w\"}", forwarded);
        // A body that is not JSON makes the endpoint answer 500, yet a log row is still written,
        // with response "null".
        assertThat(postJson("/delete-event-bet", "not json", trueClient).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // With no client-IP headers, the loopback address of the test client is logged.
        postJson("/rollback-delete-event-bet", EVENT_BET, new HttpHeaders());

        List<Map<String, Object>> rows = db.queryForList("SELECT * FROM f27f_endpoint_log ORDER BY id");
        // The request column stores the raw body as a JSON string under inputParams, so its quotes
        // are escaped; JSONObject.quote builds the same escaping for EVENT_BET.
        assertThat(rows).extracting(r -> r.get("name"), r -> r.get("ip_address"), r -> r.get("request"), r -> r.get("response"))
                .containsExactly(
                        org.assertj.core.groups.Tuple.tuple("delete-bet", "203.0.113.5",
                                "{\"inputParams\":\"{\\\"betid\\\":80,\\\"Webkey\\\":\\\"w\\\"}\"}", "{\"message\":\"OK\"}"),
                        org.assertj.core.groups.Tuple.tuple("delete-event-bet", "203.0.113.9", "{\"inputParams\":\"not json\"}", "null"),
                        org.assertj.core.groups.Tuple.tuple("rollback-delete-event-bet", "127.0.0.1",
                                "{\"inputParams\":" + org.json.JSONObject.quote(EVENT_BET) + "}", "{\"message\":\"OK\"}"));
        // start_time and end_time are read as Long, and each call must end no earlier than it
        // started, failed or not.
        assertThat(rows).allSatisfy(r -> assertThat((Long) r.get("end_time")).isGreaterThanOrEqualTo((Long) r.get("start_time")));
    }
}
