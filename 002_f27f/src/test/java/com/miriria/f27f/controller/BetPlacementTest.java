/*
 * Tests the bet placement endpoint against the stub, checking the query the gateway sends to
 * usermasterapi, its x-seckey header and how the reply rows become the endpoint's result. One case
 * uses a collected section, so the cached last-update time is sent. Another uses a market never
 * collected, so the current time is sent. The last makes the provider call fail.
 */
package com.miriria.f27f.controller;

import com.miriria.f27f.GatewayTestBase;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;

class BetPlacementTest extends GatewayTestBase {

    /**
     * The expected query below sends odds 52.7 as 52, back as BACK and userId 5 as userid=10.
     */
    private static final String PLACE = "/bet/place?userId=5&stake=100&betType=back&odds=52.7&size=100&lastUpdateDt=0&marketId=";

    @Test
    void placesASignedBetWithTheCachedLastUpdateAndReturnsTheFirstRow() {
        collect(9801, 9800, section(1, "Bet on me", 52, "ACTIVE"));
        STUB.replies.put("/usermasterapi", "{\"Table\":[{\"Betid\":42},{\"Betid\":43}]}");

        Map<String, Object> result = rest.getForObject(PLACE + "9801&selectionId=1", Map.class);

        assertThat(result).containsEntry("betId", 42).containsEntry("message", null);
        // lastupdatedt: the section's Lastupdate, 2026-12-18 10:00:00.000 GMT, in epoch milliseconds
        String query = "operation=placebet&userid=10&marketid=1.9801&sectionid=1&stake=100&bettype=BACK&odds=52&size=100"
                + "&lastupdatedt=1797588000000&webkey=test-webkey";
        assertThat(STUB.calls).contains("GET /usermasterapi?" + query + " ");
        // x-seckey is the upper-case SHA-256 hex of the exact query followed by the configured
        // token.
        assertThat(STUB.headers.get("/usermasterapi").getFirst("x-seckey")).isEqualTo(DigestUtils.sha256Hex(query + "test-token").toUpperCase());
    }

    @Test
    void aSectionThatIsNotCachedIsSentWithTheCurrentTime() {
        STUB.replies.put("/usermasterapi", "{\"Table\":[{\"Message\":\"Market or section not found\"}]}");
        long before = System.currentTimeMillis();
        Map<String, Object> result = rest.getForObject(PLACE + "9802&selectionId=4", Map.class);

        assertThat(result).containsEntry("message", "Market or section not found");
        String call = STUB.calls.stream().filter(c -> c.contains("marketid=1.9802")).findFirst().orElseThrow();
        // Takes the lastupdatedt number from the recorded call; it must fall between the clock
        // readings taken before and after the request.
        long sent = Long.parseLong(call.replaceAll(".*lastupdatedt=(\\d+).*", "$1"));
        assertThat(sent).isBetween(before, System.currentTimeMillis());
    }

    @Test
    void aFailedCallIsAnErrorReply() {
        STUB.replies.put("/usermasterapi", "FAIL");
        ResponseEntity<String> response = rest.getForEntity(PLACE + "9803&selectionId=1", String.class);
        // A 500 from the provider comes back as a 500 from this endpoint.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
