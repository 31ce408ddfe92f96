/*
 * Gives the integration tests a running application on a random port, with its provider, broadcast
 * and target addresses pointed by dynamic properties at one shared StubServer. It also offers
 * helpers to build provider replies, open markets and query endpoints. A test usually calls
 * openMarket or collect. These write a match_odds_market row, store the stub's odds reply under
 * the market id with a 1. prefix and have the collector reload markets. The test then uses await
 * to wait until the scheduled collection shows results through list-market. After each test
 * match_odds_market is emptied and reloaded, so no open market carries over.
 */
package com.miriria.f27f;

import com.miriria.db.JDBCBean;
import com.miriria.f27f.service.Fancy27OddsCollector;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Runs the whole application, with its schedules, against MariaDB and a StubServer that plays the
 * provider, the order and member-market modules.
 */
@SpringBootTest(classes = F27FApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class GatewayTestBase {

    /**
     * Static, so one stub on a port the system picks (0) serves every test class, and the
     * properties below can name that port before the context starts.
     */
    protected static final StubServer STUB = new StubServer(0);
    protected static final String BASE = "http://localhost:" + STUB.port();
    protected static final String MARKET_START = "2026-12-18 19:30:00";

    @DynamicPropertySource
    static void stubProperties(DynamicPropertyRegistry registry) {
        registry.add("env.merito.f27f.address", () -> "localhost:" + STUB.port());
        registry.add("env.merito.f27f.key", () -> "test-key");
        registry.add("env.merito.f27f.placebet.host", () -> "localhost:" + STUB.port());
        registry.add("env.merito.f27f.placebet.token", () -> "test-token");
        registry.add("env.merito.f27f.placebet.webkey", () -> "test-webkey");
        registry.add("env.merito.broadcast.servers", () -> BASE);
        registry.add("env.merito.target.server", () -> BASE);
        registry.add("env.merito.f27f.callback.forward.address", () -> BASE + "/first," + BASE + "/second");
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    @Qualifier(JDBCBean.WRITE)
    protected JdbcTemplate db;

    @Autowired
    protected Fancy27OddsCollector collector;

    @AfterEach
    void closeMatchOdds() {
        // The reload lets the collector see that no market is open any more, so this test's
        // markets are not carried into the next one.
        db.update("DELETE FROM match_odds_market");
        collector.getAllMatchOddsMarkets();
    }

    /** One provider row of a fancy section. */
    protected static String section(int sectionId, String nation, int back, String status) {
        // Lay1 is back minus 2 and MaxBet is back times 1000, so back 20 gives Lay1 18 and MaxBet
        // 20000; MinBet is always 100.
        return String.format("{\"Nation\":\"%s\",\"Sectionid\":%d,\"Back1\":%d,\"Backsize1\":100,\"Lay1\":%d,\"Laysize1\":100,"
                + "\"MinBet\":100,\"MaxBet\":%d,\"Status\":\"%s\",\"Lastupdate\":\"2026-12-18 10:00:00.000\",\"Mstatus\":\"\","
                + "\"Inplay\":1,\"Gametype\":\"Fancy\",\"Remark\":\"\"}", nation, sectionId, back, back - 2, back * 1000, status);
    }

    protected static String table(String... rows) {
        return "{\"Table\":[" + String.join(",", rows) + "]}";
    }

    /** Opens a match-odds market in the database and lets the provider hold these sections for it. */
    protected void openMarket(long bfMarketId, long eventId, boolean inplay, boolean hasFancy, String reply) {
        // Removes sections an earlier test saved for this market before the market is opened
        // again.
        db.update("DELETE FROM f27f_market WHERE bf_market_id = ?", bfMarketId);
        // REPLACE lets a test reopen the same market id with other in-play and fancy flags.
        db.update("REPLACE INTO match_odds_market VALUES (?, ?, ?, 4, ?, ?, 'OPEN', ?)",
                bfMarketId, eventId, "Event " + eventId, MARKET_START, inplay, hasFancy);
        STUB.odds.put("1." + bfMarketId, reply);
        collector.getAllMatchOddsMarkets();
    }

    /** Opens an in-play market with fancy and waits until its sections are listed for the event. */
    protected List<Map<String, Object>> collect(long bfMarketId, long eventId, String... rows) {
        openMarket(bfMarketId, eventId, true, true, table(rows));
        // Waits up to 20 s for the scheduled collection, not this call, to list one market per row
        // given.
        await(() -> listMarkets(eventId).size() == rows.length, 20);
        return listMarkets(eventId);
    }

    protected List<Map<String, Object>> listMarkets(long eventId) {
        return rest.getForObject("/event/list-market?eventId=" + eventId, List.class);
    }

    protected ResponseEntity<String> postJson(String path, String json, HttpHeaders headers) {
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForEntity(path, new HttpEntity<>(json, headers), String.class);
    }

    protected static void await(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Checks every 100 ms and fails once the deadline passes with the condition still false;
        // an interrupt becomes an IllegalStateException.
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("condition within %d s", seconds).isLessThan(end);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
