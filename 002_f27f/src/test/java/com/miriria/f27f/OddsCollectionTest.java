/*
 * Tests the scheduled odds collection from end to end. The stub's Fancyodds replies pass through
 * the collector into F27FMarketCache, the f27f_market table, change broadcasts and the list
 * endpoints. Tests edit match_odds_market and the stub's odds and then either wait for the
 * schedules or call the collector's steps themselves. These steps are getAllMatchOddsMarkets,
 * markMarketObsolete, cleanupObsoleteMarkets and closeObsoletedMarket, and calling them directly
 * fixes the order in which markets are loaded, marked, closed and evicted.
 */
package com.miriria.f27f;

import com.miriria.f27f.cache.F27FMarketCache;
import com.miriria.f27f.model.Fancy27Market;
import com.miriria.f27f.model.Fancy27MarketKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

class OddsCollectionTest extends GatewayTestBase {

    @Autowired
    private F27FMarketCache cache;

    private String broadcasts(long eventId) {
        // The trailing space ends the URI in the stub's record format, so event 9100 does not also
        // match 91000.
        return "POST /member-market/api/internal/change.json?type=fair-fancy&eventId=" + eventId + " ";
    }

    private long pollCount(long bfMarketId) {
        // Counts Fancyodds polls whose form body names this market with its 1. prefix.
        return STUB.count("POST /userservices.asmx/Fancyodds Marketid=1." + bfMarketId);
    }

    private String dbStatus(long bfMarketId, int sectionId) {
        return db.queryForObject("SELECT status FROM f27f_market WHERE bf_market_id = ? AND section_id = ?",
                String.class, bfMarketId, sectionId);
    }

    @Test
    void newAndChangedSectionsAreCachedSavedAndBroadcastOnce() throws Exception {
        // Market 9102 is stored CLOSED while the stub holds odds for it; the noneMatch check below
        // shows that it is never polled.
        db.update("REPLACE INTO match_odds_market VALUES (9102, 9100, 'Closed', 4, NOW(), 1, 'CLOSED', 1)");
        STUB.odds.put("1.9102", table(section(1, "Closed market", 10, "ACTIVE")));
        List<Map<String, Object>> markets = collect(9101, 9100, section(2, "10 Over", 85, "ACTIVE"), section(1, "6 Over", 52, "ACTIVE"));

        // The rows arrive as section 2 and then section 1, but the list comes back as 1, 2.
        assertThat(markets).extracting(m -> m.get("sectionId")).containsExactly(1, 2);
        Long id = db.queryForObject("SELECT id FROM f27f_market WHERE bf_market_id = 9101 AND section_id = 1", Long.class);
        assertThat(((Number) markets.get(0).get("marketId")).longValue()).isEqualTo(id);
        assertThat(dbStatus(9101, 1)).isEqualTo("OPEN");
        assertThat(db.queryForObject("SELECT market_start_time FROM f27f_market WHERE id = ?", String.class, id)).isEqualTo(MARKET_START);
        // One broadcast for each new section.
        await(() -> STUB.count(broadcasts(9100)) == 2, 5);
        assertThat(STUB.calls).anyMatch(c -> c.startsWith(broadcasts(9100)) && c.contains("\"name\":\"6 Over\""));
        assertThat(STUB.calls).anyMatch(c -> c.contains("Marketid=1.9101") && c.contains("key=test-key"));
        assertThat(STUB.calls).noneMatch(c -> c.contains("Marketid=1.9102"));

        STUB.odds.put("1.9101", table(section(2, "10 Over", 85, "ACTIVE"), section(1, "6 Over", 60, "ACTIVE")));
        await(() -> db.queryForObject("SELECT back_price FROM f27f_market WHERE id = ?", Integer.class, id) == 60, 5);
        // Gives further polls time to run; a count of 3 means only the changed section was
        // broadcast again, and unchanged repeats were not.
        Thread.sleep(1500);
        assertThat(STUB.count(broadcasts(9100))).isEqualTo(3);
    }

    @Test
    void aSectionTheDatabaseRefusesLeavesTheOthersOfItsRoundSaved() {
        // The trigger makes the database refuse only section 1 of market 9611, so the test can see
        // whether section 2 of the same round is still saved and listed.
        db.execute("CREATE TRIGGER t_refuse_section BEFORE INSERT ON f27f_market FOR EACH ROW "
                + "IF NEW.bf_market_id = 9611 AND NEW.section_id = 1 THEN SIGNAL SQLSTATE '45000'; END IF");
        try {
            openMarket(9611, 9610, true, true, table(section(1, "Refused", 40, "ACTIVE"), section(2, "Saved", 40, "ACTIVE")));
            await(() -> listMarkets(9610).size() == 1, 20);
        } finally {
            // Dropped in finally, so a failed wait cannot leave the trigger refusing inserts in
            // later tests.
            db.execute("DROP TRIGGER t_refuse_section");
        }
        assertThat(dbStatus(9611, 2)).isEqualTo("OPEN");
    }

    @Test
    void errorRepliesAndTimeoutsSkipTheMarket() {
        openMarket(9201, 9200, true, true, table("{\"Message\":\"Invalid key\"}"));
        // SLOW delays the stub's reply by 6 s and FAIL answers with status 500. None of these
        // three markets, or the one answered with a Message row, may list or save anything, while
        // market 9204 is still collected.
        openMarket(9202, 9210, true, true, "SLOW" + table(section(1, "Too late", 30, "ACTIVE")));
        openMarket(9203, 9220, true, true, "FAIL");
        collect(9204, 9230, section(1, "Still collected", 30, "ACTIVE"));

        // Two polls of the slow market show that the schedule keeps coming back to it.
        await(() -> pollCount(9202) >= 2, 20);
        assertThat(listMarkets(9200)).isEmpty();
        assertThat(listMarkets(9210)).isEmpty();
        assertThat(listMarkets(9220)).isEmpty();
        assertThat(db.queryForObject("SELECT COUNT(*) FROM f27f_market WHERE bf_market_id IN (9201, 9202, 9203)", Integer.class)).isZero();
        assertThat(listMarkets(9230)).hasSize(1);
    }

    @Test
    void eachScheduleCollectsItsOwnInPlayAndFancySplit() throws Exception {
        Map<Long, long[]> polls = new HashMap<>();
        // The four markets cover every mix of the in-play and fancy flags. Over 3 s, in-play fancy
        // markets must be polled most often, other fancy markets 2 to 4 times, and markets without
        // fancy at most once.
        openMarket(9301, 9300, true, true, table());
        openMarket(9302, 9300, false, true, table());
        openMarket(9303, 9300, true, false, table(section(2, "No fancy in play", 20, "ACTIVE")));
        openMarket(9304, 9300, false, false, table(section(1, "No fancy", 20, "ACTIVE")));
        await(() -> pollCount(9301) > 0, 20);
        for (long market = 9301; market <= 9304; market++) {
            polls.put(market, new long[]{pollCount(market)});
        }
        Thread.sleep(3000);
        polls.forEach((market, before) -> before[0] = pollCount(market) - before[0]);

        assertThat(polls.get(9301L)[0]).isGreaterThanOrEqualTo(5);
        assertThat(polls.get(9302L)[0]).isBetween(2L, 4L);
        assertThat(polls.get(9303L)[0]).isLessThanOrEqualTo(1);
        assertThat(polls.get(9304L)[0]).isLessThanOrEqualTo(1);
        // The two listed sections come from the markets without fancy, so those markets are still
        // collected, only rarely.
        await(() -> listMarkets(9300).size() == 2, 20);
    }

    @Test
    void sectionsOfAMarketThatLeftTheListAreClosedOnceAndLeaveTheCacheAfterAnHour() {
        collect(9401, 9400, section(1, "Obsolete", 40, "ACTIVE"));
        Fancy27MarketKey key = new Fancy27MarketKey(9401, 9400, 1);

        // Closing the parent market, reloading and then marking gives the cached section a
        // positive obsoleted stamp and closes its row. Marking again and cleaning up must leave
        // the stamp unchanged.
        db.update("UPDATE match_odds_market SET status = 'CLOSED' WHERE market_id = 9401");
        collector.getAllMatchOddsMarkets();
        collector.markMarketObsolete();
        long stamp = cache.get(key).getObsoletedTime();
        assertThat(stamp).isPositive();
        assertThat(dbStatus(9401, 1)).isEqualTo("CLOSED");
        assertThat(listMarkets(9400)).isEmpty();
        collector.markMarketObsolete();
        collector.cleanupObsoleteMarkets();
        assertThat(cache.get(key).getObsoletedTime()).isEqualTo(stamp);

        // Reopening resets the stamp to 0 and sets the row OPEN again.
        db.update("UPDATE match_odds_market SET status = 'OPEN' WHERE market_id = 9401");
        collector.getAllMatchOddsMarkets();
        await(() -> listMarkets(9400).size() == 1, 5);
        assertThat(cache.get(key).getObsoletedTime()).isZero();
        assertThat(dbStatus(9401, 1)).isEqualTo("OPEN");

        db.update("DELETE FROM match_odds_market WHERE market_id = 9401");
        collector.getAllMatchOddsMarkets();
        collector.markMarketObsolete();
        // Backdates the stamp by 3,700,000 ms, a little over an hour of 3,600,000 ms, so cleanup
        // evicts the section.
        cache.get(key).setObsoletedTime(System.currentTimeMillis() - 3_700_000);
        collector.cleanupObsoleteMarkets();
        assertThat(cache.get(key)).isNull();
    }

    @Test
    void openDatabaseMarketsThatNoCachedSectionHoldsAreClosedUnlessTheCacheIsEmpty() {
        collect(9501, 9500, section(1, "Cached", 40, "ACTIVE"));
        db.update("INSERT INTO f27f_market (event_id, bf_market_id, section_id, status) VALUES (9500, 9501, 7, 'OPEN')");
        // The provider holds nothing more for the market, and a poll after that shows that no round
        // that got the section is still running, so nothing fills the emptied cache again.
        STUB.odds.put("1.9501", table());
        long polls = pollCount(9501);
        await(() -> pollCount(9501) > polls, 5);

        Map<Fancy27MarketKey, Fancy27Market> saved = new HashMap<>(cache.asMap());
        // With the cache empty, closeObsoletedMarket must close nothing, so section 7 stays OPEN.
        // Once the cache is restored, section 7, which no cached entry holds, is closed while the
        // cached section 1 stays open.
        cache.invalidateAll();
        collector.closeObsoletedMarket();
        cache.putAll(saved);
        assertThat(dbStatus(9501, 7)).isEqualTo("OPEN");

        collector.closeObsoletedMarket();
        assertThat(dbStatus(9501, 7)).isEqualTo("CLOSED");
        assertThat(dbStatus(9501, 1)).isEqualTo("OPEN");
    }

    @Test
    void oddsAnswersTheProviderSectionsOfOneMarket() {
        STUB.odds.put("1.9601", table(section(3, "Odds only", 70, "SUSPENDED")));
        // No market was opened for 1.9601, yet the endpoint returns the stub's row, SUSPENDED
        // status included.
        List<Map<String, Object>> sections = rest.getForObject("/odds?marketId=1.9601", List.class);
        assertThat(sections).singleElement().satisfies(s -> {
            assertThat(s).containsEntry("sectionId", 3).containsEntry("nation", "Odds only").containsEntry("back1", 70);
        });
    }

    @Test
    void marketPerEventAndMinMaxListTheActiveSections() {
        collect(9701, 9700, section(2, "Two", 20, "ACTIVE"), section(1, "One", 10, "ACTIVE"));
        Map<String, List<Map<String, Object>>> perEvent = rest.getForObject("/t/market-per-event", Map.class);
        assertThat(perEvent.get("Event 9700")).extracting(m -> m.get("name")).containsExactlyInAnyOrder("One", "Two");
        List<Map<String, Object>> minMax = rest.getForObject("/t/min-max", List.class);
        assertThat(minMax).filteredOn(m -> "Two".equals(m.get("name")) && ((Number) m.get("eventId")).longValue() == 9700)
                .singleElement().satisfies(m -> {
                    // Section Two has back 20, so section() set its MaxBet to 20000.
                    assertThat(m).containsEntry("minBet", 100).containsEntry("maxBet", 20000);
                });
    }
}
