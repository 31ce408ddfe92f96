/*
 * Pins the status-mapping helpers of MarketHelper and the id helpers of CommonUtils to single
 * input/output pairs, without Spring or a database.
 */
package com.miriria.f27f.util;

import com.miriria.f27f.model.Fancy27Market;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MarketHelperTest {

    @Test
    void marketStatusMapsByStatusThenByMStatusElseInactive() {
        // status alone decides here: "ACTIVE" gives OPEN even though mStatus says the ball is
        // running.
        assertThat(MarketHelper.getBfMkStatus("ACTIVE", "BALL RUNNING")).isEqualTo("OPEN");
        // An unmapped status falls through to the mStatus mapping, and when both are unmapped the
        // result is INACTIVE.
        assertThat(MarketHelper.getBfMkStatus("UNKNOWN", "SUSPENDED")).isEqualTo("SUSPENDED");
        assertThat(MarketHelper.getBfMkStatus("UNKNOWN", "UNKNOWN")).isEqualTo("INACTIVE");
    }

    @Test
    void runnerStatusMapsOnlyTheRunnerStatuses() {
        assertThat(MarketHelper.getRunnerStatus("BALL RUNNING")).isEqualTo("INACTIVE");
        // A value with no runner mapping gives null rather than a default status.
        assertThat(MarketHelper.getRunnerStatus("Fancy")).isNull();
    }

    @Test
    void runnerIsInactiveOnlyWhileTheBallIsRunning() {
        Fancy27Market market = new Fancy27Market();
        // Lower-case "ball running" still counts, so the match ignores case; a null mStatus counts
        // as active.
        market.setmStatus("ball running");
        assertThat(MarketHelper.isRunnerActive(market)).isFalse();
        market.setmStatus(null);
        assertThat(MarketHelper.isRunnerActive(market)).isTrue();
    }

    @Test
    void aBadMarketIdGivesZero() {
        // A non-numeric part after the dot yields 0 instead of an exception.
        assertThat(CommonUtils.getMarketId("1.x")).isZero();
    }

    @Test
    void aNegativeHandicapGivesANegativeWayId() {
        // Selection 123 with handicap -1.5 is expected to give -123150, carrying the handicap's
        // sign into the id.
        assertThat(CommonUtils.getWayIdInLong(123, -1.5)).isEqualTo(-123150);
    }

    @Test
    void mainPrintsTheEpochMillisOfItsSampleDate() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so a throwing main cannot
        // leave later output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            CommonUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertThat(printed.toString().trim()).isEqualTo("1499224072767");
    }
}
